/*
 * Placeholder entry shown while the feed loads, made in bulk by generateLoadingItems.
 */
package prilatia.net.optixapp.features.feed.model

import prilatia.net.optixapp.features.feed.FeedFragmentViewModel

/**
 * A placeholder shown while the feed loads.
 */
data class LoadingFeedItem(val position: Int, override val created: Int = 0) : FeedItem() {
    /**
     * Positions 0 to NUMBER_OF_LOADING_ITEMS - 1 keep these data-class items unequal, since
     * created is 0 in all of them.
     */
    companion object {
        @JvmStatic
        fun generateLoadingItems(): List<FeedItem> =
            List(FeedFragmentViewModel.NUMBER_OF_LOADING_ITEMS) { LoadingFeedItem(it) }
    }
}
