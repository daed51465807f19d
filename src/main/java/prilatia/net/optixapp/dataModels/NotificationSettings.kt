/*
 * The server's notification settings, with a lookup by notification type.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

data class NotificationSettings(
    @SerializedName("settings") val settings: List<NotificationSettingItem> = emptyList()
) {
    /**
     * A notification type the server did not list counts as off.
     */
    fun isOn(notificationTypeId: Int): Boolean = settings.any {
        // If a type is listed more than once, a single ON entry is enough for it to count as on.
        it.notificationTypeId == notificationTypeId && it.status == NotificationSettingItem.NotificationStatus.ON
    }
}
