/*
 * Contract between UserProfileViewActivity and its view model. The activity triggers
 * loadProfileInfo and reportUser and reads the name and image, and the results return through
 * View. updateUserDetailListView accepts a null profile and null teams, which the activity shows
 * as blank.
 */
package prilatia.net.optixapp.features.profile

import android.app.Activity
import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface UserProfileViewLifeCycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun finishWithError(message: String)
        fun updateUserDetailListView(profile: GetUserProfileQuery.UserProfile?, teams: List<Organization>?)
        fun showError(error: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserId(): Int
        fun replacePreloadedUser(user: User)
        fun getUserName(): String
        fun getLoggedInUser(): User
        fun getProfileImage(): String
        fun loadProfileInfo()
        fun reportUser(context: Activity)
    }
}
