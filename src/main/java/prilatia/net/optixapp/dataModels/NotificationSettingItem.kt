/*
 * Gson model of one notification setting. The JSON values "1" and "0" map to ON and OFF through
 * the enum's SerializedName annotations, and rawValue keeps the same numbers as ints.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

data class NotificationSettingItem(
    @SerializedName("notification_type_id") val notificationTypeId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("status") val status: NotificationStatus = NotificationStatus.OFF
) {
    enum class NotificationStatus(val rawValue: Int) {
        @SerializedName("1") ON(1),
        @SerializedName("0") OFF(0)
    }
}
