/*
 * Confirmation screen for buying the pass selected during onboarding. It is started with the
 * OnBoardingAssets as an intent extra. The view model gets that intent in initState before the
 * view attaches, then calls back buildInitialLayout and updatePaymentListLayout with the pass and
 * its draft invoices. PaymentConfirmationActivity owns the buttons, the payment-method detour and
 * the end of the purchase. This class only wires the pass-specific parts into it.
 */
package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * Prices the pass selected in the onboarding assets (the draft invoices a signup would raise) and
 * buys it.
 */
class AllowancePaymentConfirmationActivity : PaymentConfirmationActivity(), AllowancePaymentConfirmationLifecycle.View {
    companion object {
        /**
         * Extra key under which getStartingIntent stores the assets.
         */
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets): Intent {
            return Intent(context, AllowancePaymentConfirmationActivity::class.java)
                .putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
        }
    }

    /**
     * Set in onCreate; paymentMethod, billedAccountId and payAfterAddingPayment all go through it,
     * so they are only usable after onCreate.
     */
    private lateinit var viewModel: AllowancePaymentConfirmationLifecycle.ViewModel

    /**
     * getSelectedAllowance throws without one, so the screen asks the assets first.
     */
    private val hasAllowance: Boolean
        get() = viewModel.getOnBoardingAssets()?.selectedAllowance != null

    override val paymentMethod get() = viewModel.getPaymentMethod()

    /**
     * The base class reads this only in addPaymentMethod. It is reached through purchase only when
     * hasAllowance is true, so getSelectedAllowance has a pass to return.
     */
    override val billedAccountId get() = viewModel.getSelectedAllowance().selectedAccountId

    override fun payAfterAddingPayment() = viewModel.payAfterAddingPayment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupDefaultToolbar(R.string.PaymentConfirmation_pass_title)

        val component = getAppComponent()
        viewModel = AllowancePaymentConfirmationViewModel(
            PrilatiaApplication.instance(this),
            component.venueRepository(),
            component.userRepository(),
            component.paymentRepository(),
            component.plansRepository(),
            component.productsRepository()
        )
        // The intent's state is loaded before the view is attached, so the view model already
        // holds the assets when callbacks start.
        viewModel.initState(intent)
        viewModel.onViewAttached(this)

        // The without-pass button is always shown. Subscribe goes through purchase, which shows
        // the no-pass toast when nothing is selected.
        setUpButtons(R.string.PaymentConfirmation_without_pass, true, { viewModel.subscribeWithoutPass() }) {
            purchase(hasAllowance, R.string.PaymentConfirmation_no_pass) { viewModel.subscribeToPass() }
        }

        // Without a selected pass no venue data is requested, so the invoice list stays empty.
        if (hasAllowance) {
            viewModel.getVenueData()
        }
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        // Detaching before super.onDestroy stops view model callbacks before the base class clears
        // its own subscriptions.
        super.onDestroy()
    }

    override fun buildInitialLayout(allowance: ProductItem) {
        findViewById<TextView>(R.id.titleTextView).text = allowance.name
        findViewById<TextView>(R.id.detailTextView).text =
            AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", allowance.price.toFloat())
    }

    override fun updatePaymentListLayout(allowance: ProductItem, invoices: List<UserSignupDraftQuery.Invoice>) {
        // Passes the allowance in the slot where the plan screen passes the plan, with a null
        // plan.
        showInvoices(invoices, PaymentConfirmationAdapter(this, null, allowance, invoices, true))
    }

    /**
     * A failed purchase can be tried again when the error allows it.
     */
    override fun showPaymentError(errorInfo: ErrorInfo) {
        hideLoadingScreen(false)
        // The retry runs subscribeToPass directly, without going back through purchase.
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, Runnable { viewModel.subscribeToPass() })
    }
}
