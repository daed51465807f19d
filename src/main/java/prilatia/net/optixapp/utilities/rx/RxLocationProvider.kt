/*
 * Reads cached locations on demand and never asks for a fresh fix. defer runs
 * readLastKnownLocations again for each subscription, so a permission granted later is seen.
 * Providers without a fix, or that throw, are skipped.
 */
package prilatia.net.optixapp.utilities.rx

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

import io.reactivex.rxjava3.core.Observable

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication

class RxLocationProvider @Inject constructor(private val app: PrilatiaApplication) {

    /**
     * The last known locations of the enabled providers, newest first. Completes empty without a
     * location permission or when no provider has a location.
     */
    val lastKnownLocation: Observable<Location>
        get() = Observable.defer { Observable.fromIterable(readLastKnownLocations()) }

    private fun readLastKnownLocations(): List<Location> {
        // A missing service or a missing permission gives an empty list, not an error.
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager == null || !hasLocationPermission()) {
            return emptyList()
        }
        // getProviders(true) lists only enabled providers. Newest first means the largest
        // elapsedRealtimeNanos comes first: a GPS fix at 900 s since boot precedes a network fix
        // at 600 s.
        return manager.getProviders(true)
            .mapNotNull { provider ->
                try {
                    // The permission can be revoked between the check and this call, so a
                    // SecurityException counts as no location.
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                }
            }
            .sortedByDescending { it.elapsedRealtimeNanos }
    }

    /**
     * Either the coarse or the fine permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
