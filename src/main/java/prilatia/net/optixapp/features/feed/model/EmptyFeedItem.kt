package prilatia.net.optixapp.features.feed.model

/**
 * Stands for a feed entry the app does not show (an unknown kind), and for "no create-post header".
 */
data class EmptyFeedItem(override val created: Int = 0) : FeedItem()
