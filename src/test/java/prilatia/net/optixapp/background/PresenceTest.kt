/*
 * Tests the presence services through BackgroundTest. Location and wifi are simulated through
 * Robolectric shadows, and reports are read from the presence_reports table. Some tests replace
 * the Rx io and computation schedulers to control when measuring and reporting happen, and
 * resetSchedulers restores them after each test. The cases cover a single report, several starts
 * in a row and a start arriving after a report finished. They also cover a venue with reporting
 * off and a silent-mode ringer switch.
 */
package prilatia.net.optixapp.background

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import prilatia.net.optixapp.geolocation.geofence.GPSService
import prilatia.net.optixapp.geolocation.service.ReportingService
import prilatia.net.optixapp.utilities.PersistenceUtil

class PresenceTest : BackgroundTest() {

    @Before
    fun grantLocation() {
        // Fine location is granted before each test, because every case measures the position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun resetSchedulers() {
        // Undoes any scheduler handlers a test installed, so they do not leak into later tests.
        RxJavaPlugins.reset()
    }

    @Test
    fun `a start reports the device's location and wifi`() {
        login()
        giveLocation(HARBOUR_STREET_LAT, HARBOUR_STREET_LNG)
        giveWifi("Prilatia-Harbour")

        ReportingService.start(app)
        runServicesUntil { !isRunning(ReportingService::class.java) }

        // Exactly one report is expected. Its coordinates are stored as strings and are compared
        // to within 1e-9.
        val report = table("presence_reports").single()
        assertEquals("Prilatia-Harbour", report["wifi_name"])
        assertEquals(HARBOUR_STREET_LAT, (report["gps_latitude"] as String).toDouble(), 1e-9)
        assertEquals(HARBOUR_STREET_LNG, (report["gps_longitude"] as String).toDouble(), 1e-9)
        assertEquals(101.0, report["location_id"])
    }

    @Test
    fun `starts in a row are reported oldest first`() {
        login()
        // Measuring and reporting run at once, so the later starts queue behind the report in flight.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        val latitudes = listOf(HARBOUR_STREET_LAT, -41.295, -36.843)
        for (latitude in latitudes) {
            giveLocation(latitude, HARBOUR_STREET_LNG)
            ReportingService.start(app)
            // Each start is delivered before the next location is set, so every report carries its
            // own latitude.
            deliverStarts()
        }
        runServicesUntil { !isRunning(ReportingService::class.java) }

        assertEquals(latitudes, table("presence_reports").map { (it["gps_latitude"] as String).toDouble() })
    }

    @Test
    fun `a start whose measurement is built after the report in flight ended is reported too`() {
        login()
        // The TestScheduler holds computation work until triggerActions, which sets the exact
        // point where each measurement is built.
        val computation = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        ReportingService.start(app)
        deliverStarts()
        computation.triggerActions()
        // The first report's result waits on the main thread while the second start is built.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        ReportingService.start(app)
        deliverStarts()
        // Idling the main looper delivers the first result before the second measurement is
        // released.
        shadowOf(Looper.getMainLooper()).idle()
        computation.triggerActions()
        runServicesUntil { !isRunning(ReportingService::class.java) }

        assertEquals(2, table("presence_reports").size)
    }

    @Test
    fun `with location reporting off a start reports nothing`() {
        // Logs in to a venue whose location reporting is off, so the start stops without a report.
        login(venueId = RIVERSIDE_VENUE_ID)
        giveLocation(HARBOUR_STREET_LAT, HARBOUR_STREET_LNG)

        ReportingService.start(app)
        // One delivery is enough, because the service is expected to stop at once.
        deliverStarts()

        assertFalse(isRunning(ReportingService::class.java))
        assertTrue(table("presence_reports").isEmpty())
    }

    @Test
    fun `silent mode mutes the ringer at the venue and gives it back away from it`() {
        login()
        PersistenceUtil.setSilentModePermission(app, true)
        // Android allows a switch to silent only with notification policy access, so the test
        // grants it here.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        val audioManager = app.getSystemService(AudioManager::class.java)
        // Vibrate is the mode expected back once the device leaves the venue.
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE

        giveLocation(HARBOUR_STREET_LAT, HARBOUR_STREET_LNG)
        GPSService.start(app)
        runServicesUntil { !isRunning(GPSService::class.java) }
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.ringerMode)

        // This position is far from the venue, so leaving should restore the ringer.
        giveLocation(-36.843, 174.767)
        GPSService.start(app)
        runServicesUntil { !isRunning(GPSService::class.java) }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.ringerMode)
    }

    private fun giveLocation(latitude: Double, longitude: Double) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // The accuracy is 12 metres. The fix is time-stamped one nanosecond before now, so it
            // is recent and not in the future.
            accuracy = 12f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 1
        })
    }

    private fun giveWifi(ssid: String) {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID(ssid)
        // The SSID is set on a shadow WifiInfo and installed as the wifi manager's current
        // connection.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
    }

    private companion object {
        const val HARBOUR_STREET_LAT = -41.2865
        const val HARBOUR_STREET_LNG = 174.7762
        const val RIVERSIDE_VENUE_ID = 24774
    }
}
