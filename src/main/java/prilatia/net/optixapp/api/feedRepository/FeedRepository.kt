/*
 * Wraps FeedAPI for the feed screen. The newest page of a location is requested with PAGE_SIZE
 * items, and if that request fails, the page last written for the location is read from DiskCache
 * instead. The cache is filled only by saveCachedFeeds, which getFeeds does not call, so callers
 * must save a successful first page for the fallback to have anything to return. Likes, unlikes
 * and deletes go straight to FeedAPI.
 */
package prilatia.net.optixapp.api.feedRepository

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import prilatia.net.optixapp.api.localStores.DiskCache
import prilatia.net.optixapp.features.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.features.feed.model.EmptyFeedItem
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.LikedResponse
import prilatia.net.optixapp.features.feed.model.LoadingFeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem

/**
 * Feed posts from FeedAPI, with the first page of each location kept on disk.
 */
class FeedRepository @Inject constructor(
    private val feedApi: FeedAPI,
    private val diskCache: DiskCache
) {

    /**
     * A null since loads the newest page; when that request fails, the cached page of the location
     * is emitted instead (the error still arrives when nothing is cached). Older pages always come
     * from the server.
     */
    fun getFeeds(venueLocationId: Int, since: Int?): Flowable<List<FeedItem>> {
        val serverPage = feedApi.getFeeds(venueLocationId, since, PAGE_SIZE)
        // Paging requests have no fallback: a failure for an older page reaches the subscriber
        // unchanged.
        if (since != null) {
            return serverPage.toFlowable()
        }
        return serverPage
            .onErrorResumeNext { error ->
                getCachedFeeds(venueLocationId).switchIfEmpty(Single.error(error))
            }
            .toFlowable()
    }

    fun likeFeed(postId: Int): Single<LikedResponse> = feedApi.likeFeed(postId)

    fun unlikeFeed(postId: Int): Single<LikedResponse> = feedApi.unlikeFeed(postId)

    /**
     * Only posts are stored; the create-post header and placeholder items are left out.
     */
    fun saveCachedFeeds(locationId: Int, feeds: List<FeedItem>): Single<List<FeedItem>> =
        Single.fromCallable {
            val posts = feeds.filter { it !is CreatePostFeedItem && it !is EmptyFeedItem && it !is LoadingFeedItem }
            diskCache.put(cacheKey(locationId), posts)
            posts
        }

    /**
     * Completes empty when no page is cached for the location.
     */
    private fun getCachedFeeds(locationId: Int): Maybe<List<FeedItem>> = Maybe.defer {
        // Runs inside defer, so the disk is read only when the fallback is subscribed, that is
        // after the server request failed; location 7 reads key feed_7.
        val feeds = diskCache.get<List<FeedItem>>(cacheKey(locationId), object : TypeToken<List<FeedItem>>() {}.type)
        if (feeds != null) Maybe.just(feeds) else Maybe.empty()
    }

    fun deletePost(item: MessageFeedItem): Single<Boolean> = feedApi.deletePost(item.postId)

    /**
     * Keys are per location, so each location's cached page is stored separately.
     */
    private fun cacheKey(locationId: Int) = "feed_$locationId"

    private companion object {
        const val PAGE_SIZE = 20
    }
}
