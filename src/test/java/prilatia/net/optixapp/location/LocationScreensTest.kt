/*
 * Checks the venue location picker and the location profile screen. Selecting a location stores
 * its id, and picking a location of another venue switches the venue only when the member belongs
 * to that venue. openSelection builds the launcher first and waits until venueManager reports a
 * network, then loads locations before opening the picker, so the picker lists the locations of
 * every venue.
 */
package prilatia.net.optixapp.location

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.login.LoginActivity
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.venue.venueLocation.ui.VenueLocationProfileActivity
import prilatia.net.optixapp.venue.venueLocation.ui.VenueLocationSelectionActivity

class LocationScreensTest : AppTest() {

    private fun openSelection(): VenueLocationSelectionActivity {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        awaitUntil { component.venueManager().isNetwork }
        component.venueRepository().getLocations(true).await()
        val selection = Robolectric.buildActivity(VenueLocationSelectionActivity::class.java).setup().get()
        // The row of a location from the other venue appearing shows that the list covers more
        // than the current venue.
        awaitUntil { rows(selection).any { it.text.startsWith("Riverside Loft") } }
        return selection
    }

    private fun rows(activity: VenueLocationSelectionActivity): List<TextView> {
        val layout = activity.findViewById<LinearLayout>(R.id.locationsLayout)
        // Every child is cast to TextView; rows are matched by how their text starts, because the
        // selected row carries extra text.
        return (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
    }

    private fun tap(activity: VenueLocationSelectionActivity, location: String) =
        rows(activity).first { it.text.startsWith(location) }.performClick()

    @Test
    fun selectingALocationSelectsItAndAnotherVenuesLocationSwitchesVenue() {
        login()
        val selection = openSelection()
        // Location 101 starts out selected, and its row shows the selected marker.
        assertTrue(rows(selection).first { it.text.startsWith("Harbour Street") }.text.contains(app.getString(R.string.location_selection_selected)))
        tap(selection, "Cuba Lane")
        awaitUntil { selection.isFinishing }
        // The tapped location, 102, belongs to the same venue, so only the stored location id
        // changes.
        assertEquals(102, PersistenceUtil.getSelectedVenueLocationId(app))

        val again = openSelection()
        tap(again, "Riverside Loft")
        awaitUntil { again.isFinishing }
        // Tapping a location of the other venue switches the venue to 24774 and stores its
        // location 201.
        assertEquals(24774, component.venueManager().venueId)
        assertEquals(201, PersistenceUtil.getSelectedVenueLocationId(app))
    }

    @Test
    fun aVenueTheMemberDoesNotBelongToIsNotSwitchedTo() {
        // Logs in with the second member's credentials, and that member's tap on the other venue
        // is expected to be refused.
        login("sam@prilatia.test", "harbour-desk-2")
        val selection = openSelection()
        tap(selection, "Riverside Loft")
        // The refusal comes as an AlertDialog, and its title must be the not-a-member string.
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.location_selection_not_member_title),
            org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(selection.isFinishing)
        // The venue stays the same and the stored location is still one of the first venue's, 101
        // or 102.
        assertEquals(VENUE_ID, component.venueManager().venueId)
        assertTrue(PersistenceUtil.getSelectedVenueLocationId(app) in listOf(101, 102))
    }

    @Test
    fun locationProfileShowsNameAddressHoursAndHost() {
        login()
        val profile = Robolectric.buildActivity(VenueLocationProfileActivity::class.java,
            VenueLocationProfileActivity.getStartingIntent(app, 101)).setup().get()
        val name = profile.findViewById<TextView>(R.id.nameTextView)
        // Waiting for the name ensures the location details have loaded before the other fields
        // are checked.
        awaitUntil { name.text.isNotEmpty() }
        assertEquals("Harbour Street", name.text)
        assertEquals("12 Harbour Street, Wellington", profile.findViewById<TextView>(R.id.addressTextView).text)
        assertTrue(profile.findViewById<TextView>(R.id.hoursTextView).text.contains("Mon-Fri 08:00 – 19:00"))
        assertEquals("Host: Hana Host", profile.findViewById<TextView>(R.id.hostTextView).text)
    }
}
