/*
 * Shows another member's profile and lets the viewer report them. The view model is built from the
 * intent and attached. The name and image it already holds are shown at once, then loadProfileInfo
 * fetches the title, company and teams, which arrive in updateUserDetailListView. Errors and
 * loading state also come back through the View callbacks.
 */
package prilatia.net.optixapp.features.profile

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadImage

/**
 * Another member's profile (intent extra "User"): name, image, title and teams, and reporting the
 * member to the location's host.
 */
class UserProfileViewActivity : GenericActivity(), UserProfileViewLifeCycle.View {

    private lateinit var viewModel: UserProfileViewLifeCycle.ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_view)

        val component = getAppComponent()
        // The view model takes the whole intent and reads the user from it.
        viewModel = UserProfileViewViewModel(intent, component.userRepository(), component.venueRepository())
        viewModel.onViewAttached(this)
        // Name and image are available before any load, so the screen is not empty while loading.
        setupDefaultToolbar(viewModel.getUserName())
        showNameAndImage()

        // The activity itself is passed as the Activity that reportUser needs.
        findViewById<TextView>(R.id.userProfileReportButton).setOnClickListener { viewModel.reportUser(this) }
        viewModel.loadProfileInfo()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(!animation)
        } else {
            hideLoadingScreen(!animation)
        }
    }

    override fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun updateUserDetailListView(profile: GetUserProfileQuery.UserProfile?, teams: List<Organization>?) {
        // Name and image are shown again because the load may have changed them.
        showNameAndImage()
        findViewById<TextView>(R.id.userProfileTitleTextView).text =
            listOfNotNull(profile?.title, profile?.company).filter { it.isNotBlank() }.joinToString(", ")
        findViewById<TextView>(R.id.userProfileTeamsTextView).text =
            getString(R.string.profile_teams, teams.orEmpty().joinToString(", ") { it.name })
    }

    override fun showError(error: ErrorInfo) {
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }

    private fun showNameAndImage() {
        findViewById<TextView>(R.id.userProfileNameTextView).text = viewModel.getUserName()
        val image = viewModel.getProfileImage()
        if (image.isHttpUrl()) {
            findViewById<ImageView>(R.id.userProfileImageView).loadImage(image, R.drawable.feed_top_gradient)
        }
    }
}
