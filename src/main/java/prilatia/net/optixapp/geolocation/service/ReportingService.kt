package prilatia.net.optixapp.geolocation.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.ConcurrentLinkedDeque

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.geolocation.LocationRepository
import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.geolocation.monitoring.MeasurementsStorage
import prilatia.net.optixapp.geolocation.monitoring.ReportErrorHandlingStrategy
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.RxUtils

import timber.log.Timber

class ReportingService : Service() {
    @Inject
    lateinit var measurementsStorage: MeasurementsStorage

    @Inject
    lateinit var locationRepository: LocationRepository

    private var disposable: Disposable? = null
    // Filled on the computation thread and emptied on the main thread.
    private lateinit var queue: ConcurrentLinkedDeque<Measurements>
    // Measurements of later starts still being built; the service stays for them.
    private var building = 0

    /**
     * Binding throws; the service only runs through startService.
     */
    override fun onBind(intent: Intent): IBinder? = throw IllegalArgumentException("Not implemented.")

    override fun onCreate() {
        super.onCreate()
        LocationsLog.d("Presence reporting service has started.")
        // Must run before onStartCommand, which uses the injected fields.
        PrilatiaApplication.appComponent(this).inject(this)
        queue = ConcurrentLinkedDeque()
    }

    override fun onDestroy() {
        RxUtils.disposeIfNot(disposable)
        LocationsLog.d("Presence reporting service has ended.")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val hasFeature: Boolean = Features.with(this).hasFeature("feature.location_reporting")

        // Not sticky, so the system will not restart a service that has nothing to do.
        if (!hasFeature) {
            LocationsLog.w("Location reporting feature not turned on in venue prilatia.net.optixapp.demovenue")
            RxBus.instance().send(REPORTS_DONE)
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // While a report is in flight or a measurement is built, the new one is only queued;
        // doAfterReport picks it up when the current one finishes, or enqueue if that finished first.
        if ((disposable == null || disposable!!.isDisposed) && building == 0) {
            enqueueAndRun(getIncoming())
        } else {
            enqueue(getIncoming())
        }

        // After a kill the system restarts the service with a null intent, which is unused here.
        return Service.START_STICKY
    }

    companion object {
        /** Sent on the RxBus once the queued reports have reached the server, or when none are made. */
        const val REPORTS_DONE = "presence_reports_done"

        @JvmStatic
        fun start(context: Context) {
            try {
                context.startService(Intent(context, ReportingService::class.java))
            } catch (e: Exception) {
                LocationsLog.e("Crashed reporting service")
            }
        }

        @JvmStatic
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, ReportingService::class.java))
            } catch (e: Exception) {
                LocationsLog.e("Crashed stopping reporting service")
            }
        }
    }

    private fun enqueueAndRun(inputMeasurements: Single<Measurements>) {
        // Disposing first ensures only one report chain is ever active.
        RxUtils.disposeIfNot(disposable)
        disposable = inputMeasurements
            .flatMap { measurements ->
                // Retried here, not around inputMeasurements, so a retry does not queue a new measurement.
                locationRepository.report(measurements).compose(ReportErrorHandlingStrategy())
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { doAfterReport() },
                { doAfterReport() }
            )
    }

    private fun enqueue(inputMeasurements: Single<Measurements>) {
        // getIncoming's doOnSuccess adds it to the queue; it is run here when no report is in flight.
        building++
        inputMeasurements.observeOn(AndroidSchedulers.mainThread()).doFinally { building-- }.subscribe({ _ ->
            if (disposable!!.isDisposed) enqueueAndRun(getQueued())
        }, { error: Throwable? ->
            Timber.e(
                error
            )
        }
        )
    }

    /**
     * New items go to the front, and the one being reported is the last. It is dropped whether the
     * report succeeded or failed, so the queue is reported oldest first.
     */
    private fun doAfterReport() {
        queue.removeLast()

        if (!queue.isEmpty()) {
            enqueueAndRun(getQueued())
        } else if (building == 0) {
            LocationsLog.d("Finished reporting to server")
            RxBus.instance().send(REPORTS_DONE)
            stopSelf()
        }
    }

    /**
     * Peeks without removing; the item is removed only after its report completes.
     */
    private fun getQueued(): Single<Measurements> = Single.just(queue.peekLast())

    private fun getIncoming(): Single<Measurements> {
        return measurementsStorage.createMeasurements()
            .subscribeOn(Schedulers.computation())
            .doOnSuccess { measurements ->
                queue.addFirst(measurements)
                LocationsLog.d("Adding new request to queue. Current request pool size: " + queue.size)
            }.doOnError { error ->
                LocationsLog.d(
                    "Error in locations reporting service. Error: $error"
                )
            }
    }
}
