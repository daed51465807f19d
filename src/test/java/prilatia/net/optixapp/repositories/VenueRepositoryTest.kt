/*
 * Exercises the venue repository after a real login against the ApiStandIn data. The tests cover
 * the venue and network lookups, resource and filter queries with issue reports, and location
 * selection with the homepage cache. Each repository Single or Flowable is read through AppTest's
 * await, which pumps the main looper until a result arrives. What reached the server is checked
 * through the store's tables. AppTest reloads the store from its data file before every test, so
 * each test may write to it freely and starts from the same data.
 */
package prilatia.net.optixapp.repositories

import com.squareup.picasso.Picasso
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.type.TaxMode
import prilatia.net.optixapp.features.reportIssue.Issue
import prilatia.net.optixapp.testing.AppTest

class VenueRepositoryTest : AppTest() {

    private val repo get() = component.venueRepository()

    @Test
    fun fullVenueInfoVenueCachesNetworkAndLists() {
        login()
        val locations = repo.getFullVenueInfo(true).await()
        assertEquals(listOf("Harbour Street", "Cuba Lane"), locations.map { it.name })
        // Expects the full venue load to have put at least one image in Picasso's memory cache;
        // Picasso.get() relies on the PicassoProvider that AppTest sets up.
        assertTrue(Picasso.get().snapshot.size > 0)
        assertTrue(repo.hasTabCanvas)
        val venue = repo.getVenue(false).await()
        assertEquals(listOf("Prilatia Harbour Works", "$", TaxMode.EXCLUSIVE), listOf(venue.name, venue.currencySymbol, venue.membership.taxMode))
        assertEquals(24773, repo.getOriginalVenue().await().venueId)
        assertTrue(repo.getIsNetwork().await())
        assertEquals(listOf("Prilatia Harbour Works", "Riverside Collective"), repo.getUserVenueList(MEMBER_EMAIL).await().map { it.name })
        assertEquals(listOf(24774, 24773), repo.getVenueList(174.767, -36.843).await().map { it.venueId })
        val network = repo.getVenueNetwork().await()
        // Pairs the network name with each venue info's location count, so one assertion checks
        // both: two venue infos, holding two and one locations.
        assertEquals("Prilatia Network" to listOf(2, 1), network.name to network.venueInfos.map { it.locations.size })
        assertEquals(listOf("Events", "Perks", "House rules"), repo.getCanvasList().await().map { it.title })
        // The access token is the live one the auth manager got from login(); the single row in
        // app_checks shows the call reached the server exactly once.
        val check = repo.mobileAppCheck(5001, component.authManager().accessToken(), 7001, 101, VENUE_ID).await()
        assertEquals(listOf("Kitchen closed", "HOME", false), listOf(check.messageTitle, check.messageScreen, check.shouldAuthenticate))
        assertEquals(1, table("app_checks").size)
    }

    @Test
    fun resourcesFiltersAndIssueReports() {
        login()
        val resource = repo.getResourceFromServer(601).await().get()!!
        assertEquals(listOf("Harbour Room", true, 3), listOf(resource.name, resource.is_favorite, resource.amenities.size))
        assertEquals(listOf("Harbour Room"), repo.getResources(null, "101").await().map { it.resourceFragment.name })
        assertEquals(listOf("Garden Room"), repo.getResources(true, "102", "611", "621").await().map { it.resourceFragment.name })
        // Runs before the filters are read; only its effect matters here, since its result is not
        // checked.
        repo.getLocations(true).await()
        val filters = repo.getWorkspaceFilters(null, true).await()
        assertEquals(listOf("Whiteboard", "TV screen", "Video conferencing"), filters.amenities.map { it.name })
        // The read with the flag false must give the same amenities as the read with true just
        // above it.
        assertEquals(filters.amenities, repo.getWorkspaceFilters(null, false).await().amenities)
        // Three bytes under a .jpg name are enough, because the test only checks that some image
        // reached the stored issue, not its content.
        val image = File.createTempFile("issue", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val issue = Issue("Internet", listOf(Issue.Option("Wi-Fi")), 0)
        assertTrue(repo.reportIssue(issue, 101, 601, "Drops every hour").await())
        assertTrue(repo.reportIssue("Kitchen", "Supplies", 102, 602, null, image).await())
        val issues = table("issues")
        // The options are stored lower-cased as category2: "Wi-Fi" becomes "wi-fi" and "Supplies"
        // becomes "supplies", while the null note of the second report stays null.
        assertEquals(listOf("wi-fi" to "Drops every hour", "supplies" to null), issues.map { it["category2"] to it["notes"] })
        assertNull(issues[0]["image"])
        assertNotNull(issues[1]["image"])
        // Resource 9999 is absent from the data, so the call fails; errorOf turns the failure into
        // the ErrorInfo the app would show.
        val missing = errorOf { repo.getResourceFromServer(9999).await() }
        assertEquals("Invalid Resource" to "Unable to load resource data", missing.title to missing.message)
    }

    @Test
    fun locationsSelectionAndHomepageCache() {
        login()
        // Loads the locations first, so the cache-only read on the next line has them to return,
        // including the first location's Wi-Fi list.
        assertEquals(listOf(101, 102), repo.getLocations(true).await().map { it.locationId })
        assertEquals(listOf("Prilatia-Harbour", "Prilatia-Guest"), repo.getLocationsFromCacheOnly().await()[0].wifiPresence!!.wifiList)
        repo.selectVenueLocation(102)
        assertEquals("Cuba Lane", repo.getSelectedVenueLocation().toSingle().await().name)
        assertEquals("Cuba Lane", repo.selectedVenueLocation().await().name)
        assertEquals(listOf("Around the space"), repo.getHomepageForSelectedVenueLocation().await().map { it.title })
        repo.selectVenueLocation(101)
        // The canvas list is fetched before the homepage is read again; only after that does the
        // test expect the second group, titled after the selected location 101.
        repo.getCanvasList().await()
        val groups = repo.getHomepageForSelectedVenueLocation().await()
        assertEquals(listOf("Around the space", "Harbour Street"), groups.map { it.title })
        assertEquals(listOf("802", "803"), groups[0].canvases.map { it.canvas_id })
        // Saving returns the groups it saved, and the cached read gives them back equal, so titles
        // and canvases survive the cache round trip.
        assertEquals(groups, repo.saveCachedHomepageForSelectedVenueLocation(groups).await())
        assertEquals(groups, repo.getCachedHomepageForSelectedVenueLocation().await())
    }
}
