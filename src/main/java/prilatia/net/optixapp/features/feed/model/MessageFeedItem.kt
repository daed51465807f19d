/*
 * A post read by Gson. Its type default equals TYPE, the value FeedItemDeserializer compares
 * against. Only the like count, comment count and liked flag are mutable.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * A post: images are image URLs, locations the venue locations it was posted to.
 */
data class MessageFeedItem(
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("type") val type: String = TYPE,
    @SerializedName("message") val message: String = "",
    @SerializedName("author") val author: Author? = null,
    @SerializedName("images") val images: List<String> = emptyList(),
    @SerializedName("likes_count") var likesCount: Int = 0,
    @SerializedName("liked") var liked: Boolean = false,
    @SerializedName("comment_count") var commentCount: Int = 0,
    @SerializedName("locations") val locations: List<VenueLocation> = emptyList(),
    @SerializedName("created") override val created: Int = 0
) : FeedItem() {
    companion object {
        /**
         * Example: {"type":"post",...} is read as a MessageFeedItem; any other type becomes an
         * EmptyFeedItem.
         */
        const val TYPE = "post"
    }
}
