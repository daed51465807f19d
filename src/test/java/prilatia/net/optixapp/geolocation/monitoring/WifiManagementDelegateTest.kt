/*
 * Checks that WifiManagementDelegate counts an SSID as the venue's wifi only after the venue's
 * locations have loaded, and only when the SSID belongs to one of them.
 */
package prilatia.net.optixapp.geolocation.monitoring

import org.junit.Assert.assertEquals
import org.junit.Test
import prilatia.net.optixapp.testing.AppTest

class WifiManagementDelegateTest : AppTest() {

    @Test
    fun `only a wifi of the venue's locations counts, and none before they are loaded`() {
        fun connected(ssid: String) = WifiManagementDelegate(app).isConnectedToVenueWifi(app, ssid).blockingFirst()
        // This read happens before login and before any locations are loaded, so even the known
        // SSID reports false.
        val before = connected("Prilatia-Harbour")
        login()
        // The load is awaited so that the two later checks run against locations that are already
        // in place.
        component.venueRepository().getLocations(true).await()
        assertEquals(listOf(false, true, false), listOf(before, connected("Prilatia-Harbour"), connected("Corner-Cafe")))
    }
}
