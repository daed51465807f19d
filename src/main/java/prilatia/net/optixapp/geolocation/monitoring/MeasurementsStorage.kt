/*
 * Builds a Measurements snapshot from the device's last known location, passing an empty Optional
 * when there is no location, the lookup fails, or the location is unusable.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.content.Context
import android.location.Location

import io.reactivex.rxjava3.core.Single

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

class MeasurementsStorage @Inject constructor(
    private val context: Context,
    private val timeSrc: TimeSource,
    private val locationProvider: RxLocationProvider
) {

    companion object {
        private val LAST_LOCATION_TIMEOUT = TimeUnit.HOURS.toNanos(1)
    }

    fun createMeasurements(): Single<Measurements> = getLastLocation()
        .map { optionalLocation -> Measurements.create(context, optionalLocation) }

    /**
     * first(Optional.empty()) turns a missing or filtered-out location into an empty value, and
     * onErrorReturn does the same for errors, so they do not reach createMeasurements.
     */
    private fun getLastLocation(): Single<Optional<Location>> = locationProvider.lastKnownLocation
        .map { Optional.of(it) }
        .filter { it.get()?.let { location -> isValidForMeasuring(location) } ?: false }
        .first(Optional.empty())
        .onErrorReturn { Optional.empty() }

    /**
     * Rejects zero coordinates or accuracy and fixes that are not strictly older than now; a fix
     * at 10 h elapsed passes at 10.5 h but fails at 11 h, because the one-hour limit is exclusive.
     */
    private fun isValidForMeasuring(location: Location): Boolean = with(location) {
        val elapsedNanos = timeSrc.elapsedNanos()
        latitude != 0.0 &&
                longitude != 0.0 &&
                accuracy != 0f &&
                (elapsedNanos > elapsedRealtimeNanos && elapsedNanos - elapsedRealtimeNanos < LAST_LOCATION_TIMEOUT)
    }
}
