package prilatia.net.optixapp.features.feed.model

/**
 * The "write a post" header shown above the posts, with the member's photo.
 */
data class CreatePostFeedItem(
    val userPhotoPath: String?,
    override val created: Int = (System.currentTimeMillis() / 1000).toInt()
) : FeedItem()
