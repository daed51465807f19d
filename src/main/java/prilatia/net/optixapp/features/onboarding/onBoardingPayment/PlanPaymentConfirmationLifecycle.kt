package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.content.Intent
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

/**
 * Contract between the plan confirmation screen and its view model. The view model holds the
 * selected plan, the payment method and any onboarding assets. It reports the plan and its draft
 * invoices through buildInitialLayout and updatePaymentListLayout. The screen triggers subscribing
 * with or without a plan. There is no separate payment error callback, so every failure arrives
 * through showError.
 */
interface PlanPaymentConfirmationLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun buildInitialLayout(plan: MemberPlan)
        fun updatePaymentListLayout(plan: MemberPlan, invoices: List<UserSignupDraftQuery.Invoice>)
        fun showError(errorInfo: ErrorInfo)
        fun showHasAllowanceAlready()
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        /**
         * Nullable: the screen treats null as nothing selected, refusing the purchase and skipping
         * getVenueData.
         */
        fun getSelectedPlan(): MemberPlan?
        fun getPaymentMethod(): PaymentMethod?
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getVenue(): Venue?
        fun getVenueData()
        fun payAfterAddingPayment()
        fun getPlanPrice(memberPlan: MemberPlan)
        fun subscribeToPlan(memberPlan: MemberPlan)
        fun subscribeWithoutPlan()
    }
}
