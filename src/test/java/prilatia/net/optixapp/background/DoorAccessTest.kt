/*
 * Checks the door credentials cached in shared preferences. After login the service stores
 * credentials for doors 1 and 2. Switching to another venue and refreshing it starts no service
 * and leaves no credentials. After server.reset, a venue refresh runs services until the
 * credentials are removed.
 */
package prilatia.net.optixapp.background

import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.doorAccess.DoorAccessService

class DoorAccessTest : BackgroundTest() {

    @Test
    fun `credentials are fetched for a venue with a door integration and not for one without`() {
        val prefs = app.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
        login()
        runServicesUntil { prefs.contains(DoorAccessService.CREDENTIALS) }

        val credentials = JSONArray(prefs.getString(DoorAccessService.CREDENTIALS, null))
        // Door ids are compared in stored order.
        assertEquals(listOf(1, 2), (0 until credentials.length()).map { credentials.getJSONObject(it).getInt("door_id") })

        component.venueManager().venueId = 24774
        component.venueRepository().getVenue(true).await()
        // No service is queued, and the credentials are already gone without any service running.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.contains(DoorAccessService.CREDENTIALS))
    }

    @Test
    fun `a refused fetch clears the credentials`() {
        val prefs = app.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
        login()
        runServicesUntil { prefs.contains(DoorAccessService.CREDENTIALS) }
        // After the reset, the test expects the credentials to be cleared, not kept from the
        // earlier fetch.
        server.reset()
        component.venueRepository().getVenue(true).await()
        runServicesUntil { !prefs.contains(DoorAccessService.CREDENTIALS) }
    }
}
