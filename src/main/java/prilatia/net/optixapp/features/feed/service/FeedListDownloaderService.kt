/*
 * One-shot started service. Each start reads the selected location once, fetches that location's
 * feed, keeps the last list the request emits and writes it to the cache, then stops itself. All
 * work runs on the IO scheduler and is cancelled if the service is destroyed.
 */
package prilatia.net.optixapp.features.feed.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import prilatia.net.optixapp.PrilatiaApplication

import timber.log.Timber

/**
 * Downloads the newest feed page of the selected location into the feed cache, so the feed shows
 * it at once next time.
 */
class FeedListDownloaderService : Service() {
    private val disposable = CompositeDisposable()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val component = PrilatiaApplication.appComponent(this)
        val feedRepository = component.feedRepository()
        // firstOrError takes one location id and fails if the stream completes without one;
        // lastOrError likewise fails if the feed request emits nothing.
        disposable.add(component.venueRepository().selectedLocationId
            .firstOrError()
            .flatMap { locationId ->
                feedRepository.getFeeds(venueLocationId = locationId, since = null)
                    .lastOrError()
                    // The feed request delivers on the main thread; the cache is written off it.
                    .observeOn(Schedulers.io())
                    .flatMap { feeds -> feedRepository.saveCachedFeeds(locationId, feeds) }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({
                // stopSelf(startId) stops the service only when startId is the most recent start.
                stopSelf(startId)
            }, {
                Timber.e(it, "Feed sync failed")
                stopSelf(startId)
            }))
        // The service is not restarted if the process is killed mid-sync.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Disposes any sync still running.
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun sync(context: Context) {
            context.startService(Intent(context, FeedListDownloaderService::class.java))
        }
    }
}
