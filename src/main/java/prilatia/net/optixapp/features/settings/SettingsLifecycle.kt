/*
 * Declares the contract between the settings screen and its view model. The view model loads the
 * settings and sends notification, directory-listing and phone changes, and it answers through the
 * view's switch, loading and error callbacks.
 */
package prilatia.net.optixapp.features.settings

import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface SettingsLifecycle {

    interface View : Lifecycle.View {
        fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(errorInfo: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getSettingsInfo()
        fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus)
        fun updateMember(listOnDirectory: Int)
        fun updateUserInfo(phone: String)
    }
}
