/*
 * Static helpers that let Java callers dispose subscriptions and apply the default threading
 * through compose.
 */
package prilatia.net.optixapp.utilities.rx

import io.reactivex.rxjava3.core.FlowableTransformer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

object RxUtils {

    /**
     * Disposes the current subscriptions; the container stays usable.
     */
    @JvmStatic
    fun clear(disposable: CompositeDisposable) {
        disposable.clear()
    }

    @JvmStatic
    fun disposeIfNot(disposable: Disposable?) {
        // Null and already disposed values are ignored, so this can be called more than once.
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * The same threading as withDefaultThreading, in the transformer form that Flowable.compose
     * takes.
     */
    @JvmStatic
    fun <T : Any> flowableWithDefaultThreading(): FlowableTransformer<T, T> =
        FlowableTransformer { upstream -> upstream.withDefaultThreading() }
}
