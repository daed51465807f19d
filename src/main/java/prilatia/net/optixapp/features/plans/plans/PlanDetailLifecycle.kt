/*
 * Contract between PlanDetailActivity and its view model. The view model reports loading, errors,
 * the host, the account and the move to payment confirmation through View. The activity reads the
 * plan, the flags and the selected contract from ViewModel and triggers the three loads.
 */
package prilatia.net.optixapp.features.plans.plans

import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

interface PlanDetailLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showErrorGetVenueLocations(error: ErrorInfo)
        fun buildHostDetailLayout(location: VenueLocation, host: VenueLocation.Host)
        fun openUsableUser()
        fun showErrorLoadAccount(error: ErrorInfo)
        fun showPlanPaymentConfirmation(memberPlan: MemberPlan)
        fun showErrorGetPlanPrice(error: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Writable here, but the activity only reads it and treats null as no account chosen.
         */
        var selectedContract: AccountContract?
        val memberPlan: MemberPlan
        val onBoarding: Boolean
        val buyPlan: Boolean
        fun getVenueLocations()
        fun loadAccount()
        fun getPlanPrice(memberPlan: MemberPlan)
    }
}
