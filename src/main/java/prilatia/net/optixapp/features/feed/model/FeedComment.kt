/*
 * Gson model of a comment on a post; every parameter has a default, so absent keys keep those
 * values.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

data class FeedComment(
    @SerializedName("comment_id") val commentId: Int = 0,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("message") val message: String = "",
    @SerializedName("author") val author: FeedItem.Author? = null,
    @SerializedName("created") val created: Int = 0
)
