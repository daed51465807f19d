/*
 * Calls FeedAPI against the test backend and checks both its parsed results and the stored posts
 * and comments rows. It covers feed paging, post detail, likes, creating and deleting posts and
 * comments, and how an unknown post and a flushed session are mapped to errors.
 */
package prilatia.net.optixapp.repositories

import android.util.Base64
import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.api.feedRepository.FeedAPI
import prilatia.net.optixapp.features.feed.model.LikedResponse
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class FeedApiTest : AppTest() {

    /**
     * This is a getter, so every use builds a new FeedAPI from the component's auth manager and
     * Retrofit instance.
     */
    private val api get() = FeedAPI(component.authManager(), component.retrofit())

    @Test
    fun feedPagesPostDetailAndLikes() {
        login()
        val page = api.getFeeds(101, null, 20).await().map { it as MessageFeedItem }
        assertEquals(listOf(1103, 1101), page.map { it.postId })
        // Passing the created value of the first item, post 1103, as the cursor returns only the
        // post after it, 1101.
        assertEquals(listOf(1101), api.getFeeds(101, page[0].created, 20).await().map { (it as MessageFeedItem).postId })
        val detail = api.getFeed(1102).await() as MessageFeedItem
        assertEquals(listOf("Anyone up for lunch at Cuba Lane?", 1, true, 2, "Sam"), listOf(detail.message, detail.likesCount, detail.liked, detail.commentCount, detail.author!!.name))
        assertEquals(listOf("Alex", "Sam"), api.getLikes(VENUE_ID, 1101).await().map { it.name })
        assertEquals(LikedResponse(1103, true, 1), api.likeFeed(1103).await())
        assertEquals(LikedResponse(1101, false, 1), api.unlikeFeed(1101).await())
        // After liking 1103 and unliking 1101, the stored likes lists each hold one id, read back
        // as Doubles.
        assertEquals(listOf(listOf(5001.0), listOf(5002.0)), listOf(record("posts", "post_id", 1103)["likes"], record("posts", "post_id", 1101)["likes"]))
    }

    @Test
    fun postsAndCommentsAreCreatedListedAndDeleted() {
        login()
        val photo = Base64.encodeToString(byteArrayOf(-1, -40, -1, -32), Base64.NO_WRAP)
        val created = api.createPost(VENUE_ID, "Standing desks are in", intArrayOf(101, 102), photo).await() as MessageFeedItem
        assertEquals(listOf(101, 102) to 1, created.locations.map { it.locationId } to created.images.size)
        assertEquals(created.postId, (api.getFeeds(102, null, 20).await()[0] as MessageFeedItem).postId)
        // Deleting the new post returns true while deleting 1101 returns false; the new post stays
        // in the table with deleted set.
        assertEquals(true to false, api.deletePost(created.postId).await() to api.deletePost(1101).await())
        assertEquals(true, record("posts", "post_id", created.postId)["deleted"])
        assertEquals(listOf("Count me in.", "Try the dumpling place."), api.listComments(1102, 0, 10, true).await().map { it.message })
        val comment = api.createComment(1102, "See you at noon").await()
        assertEquals("Alex" to 1102, comment.author!!.name to comment.postId)
        // A bound one past the new comment's created value, a limit of 2 and false give the last
        // two comments oldest first, ending with the new one.
        assertEquals(listOf("Try the dumpling place.", "See you at noon"), api.listComments(1102, comment.created + 1, 2, false).await().map { it.message })
        assertEquals(true to false, api.deleteComment(comment.commentId).await() to api.deleteComment(1202).await())
        assertEquals(3, table("comments").size)
    }

    @Test
    fun missingPostAndMissingSessionAreReported() {
        login()
        val missing = errorOf { api.getFeed(9999).await() }
        assertEquals(listOf(ErrorType.GENERIC, "Not Found", "Post 9999 was not found."), listOf(missing.errorType, missing.title, missing.message))
        // Flushing persisted data drops the session, so the next like maps to UNAUTHORIZED.
        PersistenceUtil(app).flush()
        assertEquals(ErrorType.UNAUTHORIZED, errorOf { api.likeFeed(1101).await() }.errorType)
    }
}
