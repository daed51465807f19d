/*
 * A single process-wide instance lets any code send; events are typed Any, so each observer
 * receives every event and has to pick out the classes it wants.
 */
package prilatia.net.optixapp.utilities.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * App-wide event bus: every event sent reaches the observers subscribed at that moment.
 */
class RxBus private constructor() {
    /**
     * toSerialized lets send be called from several threads at once; an event sent while nobody
     * observes is dropped.
     */
    private val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) {
        subject.onNext(event)
    }

    fun observe(): Observable<Any> = subject

    companion object {
        private val INSTANCE = RxBus()

        @JvmStatic
        fun instance(): RxBus = INSTANCE
    }
}
