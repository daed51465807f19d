package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.content.Intent
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

/**
 * Contract between the pass confirmation screen and its view model. The view model loads the
 * selected pass and its draft invoices and reports them through buildInitialLayout and
 * updatePaymentListLayout. It signals loading, errors and an already-held allowance through the
 * other View calls. The screen asks it for the payment method and the assets, and triggers buying
 * with or without the pass. Unlike the plan contract, a failed purchase has its own
 * showPaymentError.
 */
interface AllowancePaymentConfirmationLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun buildInitialLayout(allowance: ProductItem)
        fun updatePaymentListLayout(allowance: ProductItem, invoices: List<UserSignupDraftQuery.Invoice>)
        fun showError(errorInfo: ErrorInfo)
        fun showHasAllowanceAlready()
        fun showPaymentError(errorInfo: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        /**
         * Non-nullable, so the screen checks the assets for a selected allowance before calling
         * this.
         */
        fun getSelectedAllowance(): ProductItem
        fun getPaymentMethod(): PaymentMethod?
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getVenue(): Venue?
        fun getVenueData()
        fun payAfterAddingPayment()
        fun subscribeToPass()
        fun subscribeWithoutPass()
    }
}
