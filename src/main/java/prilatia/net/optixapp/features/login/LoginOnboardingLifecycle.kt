/*
 * Contract between LoginActivity and its view model. The activity starts login, sign-up,
 * registration and asset loading through the view model. The view model reports loading state, the
 * member's venues, errors, a completed login and the onboarding assets to open next.
 */
package prilatia.net.optixapp.features.login

import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface LoginOnboardingLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showUserVenueList(venues: List<VenueListItem>, email: String)
        fun showError(errorInfo: ErrorInfo)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
        fun loggedIn(user: User)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun loadUserVenueList(email: String)
        fun finishNetworkLogin(email: String)
        fun prepareAppAssets(email: String, changedVenue: Boolean)
        /**
         * The token comes from SafetyNet's reCAPTCHA in LoginActivity; completeRegistration takes
         * none.
         */
        fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String)
        fun completeRegistration(email: String, name: String, surname: String, password: String)
    }
}
