/*
 * Gson model of one notification. Every field has a default, so a key missing from the JSON leaves
 * 0 or an empty string.
 */
package prilatia.net.optixapp.authUser.model

import com.google.gson.annotations.SerializedName

data class UserNotification(
    @SerializedName("notification_id") val notificationId: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("created") val created: Int = 0
)
