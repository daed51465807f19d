/*
 * Contract for the request-access screen. The view model checks the email's membership and loads
 * onboarding assets. The view shows the result dialog, the button and screen loading states,
 * errors and the next screen.
 */
package prilatia.net.optixapp.features.login

import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface RequestAccessLifecycle {

    interface View : Lifecycle.View {
        fun requestAccess()
        fun showDescription()
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
        fun cancelTimer()
        /**
         * approved and pending come from the member status; pendingTimer is true only for an
         * approval found by a timer check.
         */
        fun showDialog(approved: Boolean, pending: Boolean, pendingTimer: Boolean, email: String)
        fun showButtonRefreshing(refreshing: Boolean)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(errorInfo: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun sendRequest()
        fun checkMembership(fromTimer: Boolean)
        fun getUserMemberId(email: String)
    }
}
