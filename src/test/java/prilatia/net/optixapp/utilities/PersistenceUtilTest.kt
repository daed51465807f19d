/*
 * Checks PersistenceUtil's timed reminders and its per-location feed marks. The tests write the
 * app's shared preferences directly and read the values back through PersistenceUtil. The first
 * test moves the stored check times into the past to cross each due threshold; the second stores
 * marks under one login and reads them again under another.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import prilatia.net.optixapp.testing.AppTest

class PersistenceUtilTest : AppTest() {
    /**
     * The file name and keys written here must match what PersistenceUtil reads, or the writes go
     * unseen.
     */
    private val prefs get() = app.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)

    @Test
    fun `the onboarding check falls due six hours after it was put off, the wrong location check twelve`() {
        fun due() = listOf(PersistenceUtil.shouldCheckOnBoardingRequirement(app), PersistenceUtil.shouldCheckWrongLocationRequirement(app))
        // Times are stored in seconds: putOff(7) stores now/1000 − 25200, which is past the
        // six-hour onboarding limit but not the twelve-hour location limit.
        fun putOff(hoursAgo: Long) = (System.currentTimeMillis() / 1000 - hoursAgo * 3600).let {
            prefs.edit().putLong("last_on_boarding_check_time", it).putLong(PersistenceUtil.WRONG_LOCATION_SWITCHER_CHECK_TIME, it).apply()
        }
        val never = due()
        PersistenceUtil.setOnBoardingCancelTime(app)
        PersistenceUtil.setWrongLocationSwitcherCheckTime(app)
        val now = due()
        // After the reset only the onboarding check is due again; the location check that was just
        // set stays off.
        PersistenceUtil.resetOnBoardingCheckTime(app)
        val reset = due()
        putOff(7)
        val seven = due()
        putOff(13)
        assertEquals(listOf(listOf(true, true), listOf(false, false), listOf(true, false), listOf(true, false), listOf(true, true)),
            listOf(never, now, reset, seven, due()))
    }

    @Test
    fun `feed marks are read back for the venue, location and user they were stored for`() {
        // A value under the venue-only key, stored before login, is what locations without their
        // own mark read back: 500 for location 102, and 500 for 101 once the other user has logged
        // in.
        prefs.edit().putLong("last_seen_feed_date_and_venue_$VENUE_ID", 500).apply()
        login()
        PersistenceUtil.setLastSeenFeedDateForLocation(app, 900, VENUE_ID, 101)
        PersistenceUtil.setHaveSeenLatestFeed(app, VENUE_ID, 101, false)
        fun marks(location: Int) = PersistenceUtil.getLastSeenFeedDateForLocation(app, VENUE_ID, location) to
                PersistenceUtil.getHaveSeenLatestFeed(app, VENUE_ID, location)
        val alex = listOf(marks(101), marks(102))
        login("sam@prilatia.test", "harbour-desk-2")
        assertEquals(listOf(900L to false, 500L to true, 500L to true), alex + marks(101))
    }
}
