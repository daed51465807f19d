/*
 * Wraps the "users" list of likers; an absent key gives an empty list.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

data class LikedUserResponse(
    @SerializedName("users") val likedUsers: List<LikedUser> = emptyList()
)
