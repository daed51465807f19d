/*
 * Shows one member plan's name, price, description and host, and, when buying is allowed, lets the
 * member subscribe it to an account. onCreate builds the view model from the intent extras and the
 * app component's repositories, attaches itself as its view, fills the fixed fields from the plan,
 * then starts the venue-location load and, for a purchase, the account load. Results come back
 * through the View callbacks. Subscribing copies the selected contract's account onto the plan and
 * asks for a price, which leads to the payment confirmation screen. That screen's OK result, like
 * the end of a signup refresh, closes this screen with RESULT_OK.
 */
package prilatia.net.optixapp.features.plans.plans

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

class PlanDetailActivity : GenericActivity(), PlanDetailLifecycle.View {
    companion object {
        // The first three keys are the ones PlanDetailViewModel reads.
        const val MEMBER_PLAN = "memberPlan"
        const val ON_BOARDING = "onBoarding"
        const val BUY_PLAN = "buyPlan"
        const val ACCOUNT_ID = "accountId"

        private const val REQUEST_PAYMENT_CONFIRMATION = 32

        /**
         * accountId is the account the plan is for; empty when none is chosen yet.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, plan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean, accountId: String): Intent {
            return Intent(context, PlanDetailActivity::class.java).apply {
                // The cast picks the Parcelable overload of putExtra, so the plan travels as a
                // Parcelable and not through any other overload.
                putExtra(MEMBER_PLAN, plan as Parcelable)
                putExtra(ON_BOARDING, onBoarding)
                putExtra(BUY_PLAN, buyPlan)
                putExtra(ACCOUNT_ID, accountId)
            }
        }
    }

    private lateinit var viewModel: PlanDetailLifecycle.ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)

        val component = getAppComponent()
        // The view model reads the plan and flags from the extras, so it has to exist before
        // memberPlan or buyPlan are read below. onViewAttached comes before any load so the
        // callbacks have a view to reach.
        viewModel = PlanDetailViewModel(
            PrilatiaApplication.instance(this),
            intent.extras,
            component.venueRepository(),
            component.userRepository(),
            component.plansRepository()
        )
        viewModel.onViewAttached(this)

        val plan = viewModel.memberPlan
        // Only a non-empty ACCOUNT_ID replaces the plan's selectedAccountId; a missing or empty
        // extra keeps whatever came with the plan. subscribe later overwrites it with the selected
        // contract's account.
        intent.getStringExtra(ACCOUNT_ID)?.takeIf { it.isNotEmpty() }?.let { plan.selectedAccountId = it }
        setupDefaultToolbar(plan.name)

        findViewById<TextView>(R.id.nameTextView).text = plan.name
        // The currency symbol falls back to "$" when no venue is loaded, and the price is
        // converted to Float before two-decimal formatting, so a price of 49.99 is shown as the
        // symbol followed by 49.99, then the frequency.
        findViewById<TextView>(R.id.priceTextView).text = getString(
            R.string.PaymentConfirmation_price,
            AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", plan.price.toFloat()),
            plan.priceFrequency
        )
        findViewById<TextView>(R.id.descriptionTextView).text = plan.description
        findViewById<Button>(R.id.subscribeButton).apply {
            // The button is hidden unless buying, which matches the account load below only
            // running for a purchase.
            visibility = if (viewModel.buyPlan) View.VISIBLE else View.GONE
            setOnClickListener { subscribe() }
        }

        // Always loaded; the outcome arrives in buildHostDetailLayout or
        // showErrorGetVenueLocations.
        viewModel.getVenueLocations()
        if (viewModel.buyPlan) {
            viewModel.loadAccount()
        }
    }

    override fun onDestroy() {
        // Pairs with onViewAttached in onCreate and runs before the base class tears down.
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK from the payment confirmation closes this screen and passes OK on; a cancel
        // leaves the member here to try again.
        if (requestCode == REQUEST_PAYMENT_CONFIRMATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * The plan is billed to the account loadAccount settled on.
     */
    private fun subscribe() {
        val contract = viewModel.selectedContract
        // Null while no contract is selected, for instance before the account load has answered,
        // so nothing is priced and the member is only told to choose an account.
        if (contract == null) {
            Toast.makeText(this, R.string.PlanDetail_choose_account, Toast.LENGTH_LONG).show()
            return
        }
        viewModel.memberPlan.selectedAccountId = contract.account.accountId
        // The answer returns through showPlanPaymentConfirmation or showErrorGetPlanPrice.
        viewModel.getPlanPrice(viewModel.memberPlan)
    }

    /**
     * animation marks a signup: its end means the member is subscribed.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            // The loading screen gets the inverse of animation while refreshing.
            showLoadingScreen(!animation)
        } else {
            hideLoadingScreen(false)
            // A refresh that ends with animation set closes this screen with RESULT_OK, just as
            // the payment confirmation path does.
            if (animation) {
                Toast.makeText(this, R.string.PaymentConfirmation_subscribed, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun showErrorGetVenueLocations(error: ErrorInfo) {
        // This and the other two error callbacks only show a dialog with an Ok button and keep the
        // screen open.
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }

    override fun buildHostDetailLayout(location: VenueLocation, host: VenueLocation.Host) {
        // The host's formatted first and last name is shown together with the location's name.
        findViewById<TextView>(R.id.hostTextView).text =
            getString(R.string.PlanDetail_host, AppUtil.formatUserName(host.name, host.surname), location.name)
    }

    /**
     * loadAccount leaves the loading screen up when it succeeds.
     */
    override fun openUsableUser() {
        hideLoadingScreen(false)
        // With no selected contract the no-account text is shown, and a press of subscribe will
        // only show the toast.
        val account = viewModel.selectedContract?.account
        findViewById<TextView>(R.id.accountTextView).text =
            if (account == null) getString(R.string.PlanDetail_no_account) else getString(R.string.PlanDetail_account, account.name)
    }

    override fun showErrorLoadAccount(error: ErrorInfo) {
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }

    override fun showPlanPaymentConfirmation(memberPlan: MemberPlan) {
        // The request code lets onActivityResult tell this result apart from any other.
        startActivityForResult(
            PlanPaymentConfirmationActivity.getStartingIntent(this, memberPlan, null),
            REQUEST_PAYMENT_CONFIRMATION
        )
    }

    override fun showErrorGetPlanPrice(error: ErrorInfo) {
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }
}
