/*
 * Contract between the feed screen and its view model. The view model sends loading placeholders,
 * whole item lists, appended pages, errors and deletions to the view, and the view passes refresh,
 * paging, like, unlike, cache and delete requests back. Both sides extend the shared Lifecycle
 * attach and detach contract.
 */
package prilatia.net.optixapp.features.feed

import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.utilities.Lifecycle

interface FeedFragmentLifecycle {

    interface View : Lifecycle.View {
        val currentFeedPosition: Int
        fun checkIfPostFeedIsVisible(): Boolean
        fun showLoadingFeedItems(items: List<FeedItem>)
        fun showFullScreenRefresh(show: Boolean)
        fun showFeedItems(items: List<FeedItem>, skipExtraRemovalAnimation: Boolean)
        fun showError(error: Throwable)
        fun addFeedItems(items: List<FeedItem>)
        fun onPostDeleted(position: Int)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun showLoadingFeeds()
        fun refreshFeed(delayTimeInSeconds: Long = 0, hideLoadingScreen: Boolean = true)
        /**
         * Paging is keyed by the last item shown, not by a page number.
         */
        fun loadMoreFeedItems(lastShownItem: FeedItem)
        fun likeFeed(position: Int, postId: Int)
        fun unlikeFeed(position: Int, postId: Int)
        fun saveCachedFeed(feeds: List<FeedItem>)
        fun deletePost(position: Int, item: MessageFeedItem)
    }
}
