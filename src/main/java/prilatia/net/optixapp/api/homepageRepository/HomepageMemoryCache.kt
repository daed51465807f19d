/*
 * Stores homepage groups in MemoryCache stamped with TimeSource's elapsed time. On read it
 * compares that stamp with the current elapsed time to reject entries older than one hour.
 */
package prilatia.net.optixapp.api.homepageRepository

import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.api.localStores.MemoryCache
import prilatia.net.optixapp.features.homepage.model.Group
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin

/**
 * Homepage groups per location, kept in the shared MemoryCache for up to an hour.
 */
class HomepageMemoryCache(private val memoryCache: MemoryCache, private val timeSource: TimeSource) {

    fun putGroups(locationId: Int, groups: List<Group>) {
        memoryCache.put(key(locationId), groups, timeSource.elapsedNanos())
    }

    /**
     * Fails with "Missing Homepage" when nothing fresh is cached for the location.
     */
    fun getGroups(locationId: Int): Single<List<Group>> = Single.fromCallable {
        val entry = memoryCache.get<List<Group>>(key(locationId))
        // Age is now minus the stored stamp: an entry stored at 0 and read 61 minutes later is
        // older than MAX_AGE_NANOS, so the read fails; exactly one hour still counts as fresh.
        if (entry == null || timeSource.elapsedNanos() - entry.timestampNanos > MAX_AGE_NANOS) {
            throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Homepage", "No homepage cached for this location")
        }
        entry.value
    }

    private fun key(locationId: Int) = "homepage_groups_$locationId"

    private companion object {
        val MAX_AGE_NANOS = TimeUnit.HOURS.toNanos(1)
    }
}
