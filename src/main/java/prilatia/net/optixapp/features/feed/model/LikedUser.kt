/*
 * Gson model of one user who liked a post; a missing user_id leaves userId at -1.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

data class LikedUser(
    @SerializedName("user_id") val userId: Int = -1,
    @SerializedName("name") val name: String = "",
    @SerializedName("surname") val surname: String = "",
    @SerializedName("image") val image: String? = null
)
