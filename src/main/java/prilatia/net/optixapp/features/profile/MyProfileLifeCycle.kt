/*
 * Contract between MyProfileActivity and its view model. The activity calls the update and setter
 * methods from its dialogs and photo picker. The view model answers through View, where
 * updateUserDetailListView and updatedUserInfo both carry a ProfileInfo to redraw from and
 * showRefreshing toggles the loading screen.
 */
package prilatia.net.optixapp.features.profile

import android.graphics.Bitmap
import androidx.fragment.app.DialogFragment
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface MyProfileLifeCycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun finishWithError(message: String)
        fun updateUserDetailListView(info: MyProfileViewModel.ProfileInfo)
        fun showError(error: ErrorInfo)
        fun updatedUserInfo(info: MyProfileViewModel.ProfileInfo)
        fun dismissDialog(dialog: DialogFragment?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUser(): User
        fun getHasChanged(): Boolean
        fun getProfileInfo()
        fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String)
        fun updateExtendedUserProfile(userDetail: UserDetail)
        /**
         * The dialog may be null; the activity always passes null here.
         */
        fun updateHomeLocation(dialog: DialogFragment?, userDetail: UserDetail, homeLocationId: Int)
        fun setProfilePic(bitmap: Bitmap)
        /**
         * Free-text properties take this single-value form, properties with options take the list
         * form below.
         */
        fun setCustomProperty(dialog: DialogFragment?, property: Property, value: String)
        fun setCustomProperty(dialog: DialogFragment?, property: Property, valuesList: ArrayList<String>)
    }
}
