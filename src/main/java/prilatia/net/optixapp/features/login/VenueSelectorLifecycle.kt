/*
 * Contract between VenueSelectorActivity, which implements View, and its view model. The view
 * model pushes venue lists, progress, the next step and errors through View, while the activity
 * calls ViewModel to load venues and to act on a tapped venue.
 */
package prilatia.net.optixapp.features.login

import android.content.Intent
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface VenueSelectorLifecycle {

    interface View : Lifecycle.View {
        fun showVenues(venues: List<VenueListItem>)
        fun showRefreshing(refreshing: Boolean)
        fun showFullRefreshing(refreshing: Boolean, animation: Boolean)
        fun showNextActivity(status: LoginUserStatus)
        fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets)
        fun showError(errorInfo: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun isLoadingFullVenue(): Boolean
        fun searchVenues()
        fun loadVenues()
        /**
         * The activity passes true only when no user is logged in.
         */
        fun loadVenueNetwork(loginScreen: Boolean)
        fun openNextActivity(venueId: Int)
        fun getOnBoardingExtraAssets()
        fun loginWithSocial()
    }
}
