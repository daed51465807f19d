/*
 * Confirmation screen for subscribing to a plan. It is started with the plan and, during
 * onboarding only, the OnBoardingAssets. Whether the assets are present decides if the
 * without-plan button shows, and it is also passed to the invoice adapter. The view model is
 * built, given the intent, then attached. It fetches venue data only when a plan is selected and
 * calls back buildInitialLayout and updatePaymentListLayout. Payment-method handling and finishing
 * come from PaymentConfirmationActivity.
 */
package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.TextView

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Prices the selected plan (the draft invoices a signup would raise) and subscribes to it. In
 * onboarding the plan comes inside the assets, otherwise on its own.
 */
class PlanPaymentConfirmationActivity : PaymentConfirmationActivity(), PlanPaymentConfirmationLifecycle.View {
    companion object {
        const val SELECTED_PLAN = "selected_plan"
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, plan: MemberPlan, onBoardingAssets: OnBoardingAssets?): Intent {
            return Intent(context, PlanPaymentConfirmationActivity::class.java).apply {
                // The cast stores the plan through the Parcelable overload of putExtra.
                putExtra(SELECTED_PLAN, plan as Parcelable)
                // Outside onboarding the assets extra is simply absent.
                onBoardingAssets?.let { putExtra(ON_BOARDING_ASSETS, it) }
            }
        }
    }

    private lateinit var viewModel: PlanPaymentConfirmationLifecycle.ViewModel

    override val paymentMethod get() = viewModel.getPaymentMethod()

    /**
     * No plan gives an empty id, which the base class treats as the member's own account.
     */
    override val billedAccountId get() = viewModel.getSelectedPlan()?.selectedAccountId ?: ""

    override fun payAfterAddingPayment() = viewModel.payAfterAddingPayment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupDefaultToolbar(R.string.PaymentConfirmation_plan_title)

        val component = getAppComponent()
        viewModel = PlanPaymentConfirmationViewModel(
            PrilatiaApplication.instance(this),
            component.venueRepository(),
            component.userRepository(),
            component.paymentRepository(),
            component.plansRepository(),
            component.productsRepository()
        )
        viewModel.initState(intent)
        viewModel.onViewAttached(this)

        // The without-plan button is shown only during onboarding.
        setUpButtons(R.string.PaymentConfirmation_without_plan, viewModel.getOnBoardingAssets() != null,
            { viewModel.subscribeWithoutPlan() }) {
            val plan = viewModel.getSelectedPlan()
            // purchase runs this lambda only when plan != null, so the !! does not throw here.
            purchase(plan != null, R.string.PaymentConfirmation_no_plan) { viewModel.subscribeToPlan(plan!!) }
        }

        // Without a plan no venue data is requested and the invoice list stays empty.
        if (viewModel.getSelectedPlan() != null) {
            viewModel.getVenueData()
        }
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildInitialLayout(plan: MemberPlan) {
        // Falls back to "$" when the venue or its symbol is unknown.
        val currency = APIVenueService.venue?.currencySymbol ?: "$"
        findViewById<TextView>(R.id.titleTextView).text = plan.name
        // The price is formatted to two decimals and combined with the plan's priceFrequency
        // through the price string resource.
        findViewById<TextView>(R.id.detailTextView).text = getString(
            R.string.PaymentConfirmation_price,
            AppUtil.formatCurrencyTwoDecimal(currency, plan.price.toFloat()),
            plan.priceFrequency
        )
    }

    override fun updatePaymentListLayout(plan: MemberPlan, invoices: List<UserSignupDraftQuery.Invoice>) {
        // The last flag is true only during onboarding, whereas the pass screen always passes
        // true.
        showInvoices(invoices, PaymentConfirmationAdapter(this, plan, null, invoices, viewModel.getOnBoardingAssets() != null))
    }
}
