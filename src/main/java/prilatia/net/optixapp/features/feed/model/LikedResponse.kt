package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

/**
 * The post's state after a like or unlike.
 */
data class LikedResponse(
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("liked") val liked: Boolean = false,
    @SerializedName("likes_count") val likesCount: Int = 0
)
