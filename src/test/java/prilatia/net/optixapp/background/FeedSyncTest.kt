/*
 * Runs a feed sync and compares its disk cache with the page the seeded posts table implies. The
 * expected page keeps this venue's undeleted posts aimed at no location or at location 101. It
 * takes the newest 20 and then only the "post" type. So other types among those 20 shorten the
 * page rather than being replaced by older posts.
 */
package prilatia.net.optixapp.background

import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import prilatia.net.optixapp.api.localStores.DiskCache
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.features.feed.service.FeedListDownloaderService
import prilatia.net.optixapp.utilities.PersistenceUtil

class FeedSyncTest : BackgroundTest() {

    @Test
    fun `sync caches the newest page of the selected location`() {
        login()
        PersistenceUtil.selectVenueLocationId(app, LOCATION_ID)

        FeedListDownloaderService.sync(app)
        // The sync service stops itself once done, so its absence marks the end of the sync.
        runServicesUntil { !isRunning(FeedListDownloaderService::class.java) }

        val newestPage = table("posts")
            .filter { post ->
                val locations = post["location_ids"] as List<*>
                // Ids from the table arrive as doubles, which is why the constants are converted
                // before they are compared.
                post["venue_id"] == VENUE_ID.toDouble() && post["deleted"] != true &&
                        (locations.isEmpty() || LOCATION_ID.toDouble() in locations)
            }
            .sortedByDescending { it["created"] as Double }
            .take(20)
            .filter { it["type"] == "post" }
            .map { (it["post_id"] as Double).toInt() to it["message"] }
        // The cache key carries the location id, here feed_101, and the entries are read back as
        // FeedItem.
        val cached = DiskCache(app).get<List<FeedItem>>("feed_$LOCATION_ID", object : TypeToken<List<FeedItem>>() {}.type)!!
        assertEquals(newestPage, cached.map { (it as MessageFeedItem).postId to it.message })
    }

    private companion object {
        const val LOCATION_ID = 101
    }
}
