/*
 * Checks with Robolectric that MeasurementsStorage reports the last known fix only while that fix
 * is under an hour old. The test grants fine-location permission, enables the GPS provider on the
 * shadow LocationManager and injects a single fix. It then moves the main looper's clock forward
 * and reads createMeasurements() synchronously with blockingGet, so each read sees the fix at a
 * known age.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

@RunWith(RobolectricTestRunner::class)
class MeasurementsStorageTest {

    @Test
    fun `the last location is measured until it is an hour old`() {
        val app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(GPS_PROVIDER, true)
            simulateLocation(Location(GPS_PROVIDER).apply {
                latitude = -41.2865
                longitude = 174.7762
                accuracy = 12f
                // Stamping the fix with the current elapsed-realtime clock makes its age start at
                // zero, so only the later idleFor calls age it.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val storage = MeasurementsStorage(app, TimeSource(), RxLocationProvider(app))
        // Each call idles the main looper for the given minutes before reading, and the delays add
        // up: the first read comes at 59 minutes and the second at 61.
        fun measuredAfter(minutes: Long): Double? {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            return storage.createMeasurements().blockingGet().location?.latitude
        }
        // listOf evaluates its arguments left to right, so the 59-minute read still returns the
        // stored latitude, and the extra 2 minutes push the fix past an hour, which gives null.
        assertEquals(listOf(-41.2865, null), listOf(measuredAfter(59), measuredAfter(2)))
    }
}
