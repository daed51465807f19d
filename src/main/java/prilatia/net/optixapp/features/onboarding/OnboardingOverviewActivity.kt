/*
 * Shows a member's onboarding sections with their status and the plans and passes on offer. From
 * here the member can buy one, add a payment method, reload or finish. The assets come from the
 * intent through the view model's initState, and every list is rebuilt from
 * viewModel.getOnBoardingAssets(). A choice opens a confirmation screen with a copy of the assets.
 * A confirmed result hands the choice to the view model before it downloads fresh assets, and
 * updateSectionsStatus redraws both lists from the current assets.
 */
package prilatia.net.optixapp.features.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.features.onboarding.onBoardingPayment.AllowancePaymentConfirmationActivity
import prilatia.net.optixapp.features.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

class OnboardingOverviewActivity : GenericActivity(), OnboardingOverviewLifecycle.View {
    companion object {
        /**
         * The key OnboardingOverviewViewModel.initState reads the assets from.
         */
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        /**
         * Request code that tells a plan or pass confirmation result apart from the payment-method
         * sheet's code in onActivityResult.
         */
        private const val REQUEST_PAYMENT_CONFIRMATION = 31

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets): Intent {
            return Intent(context, OnboardingOverviewActivity::class.java).putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
        }
    }

    private lateinit var viewModel: OnboardingOverviewLifecycle.ViewModel
    private lateinit var sectionsLayout: LinearLayout
    private lateinit var optionsLayout: LinearLayout

    /** Hands the choice being confirmed to the view model once its purchase is confirmed. */
    private var confirmedChoice: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base class's onCreate already sees it.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_overview)
        setupDefaultToolbar(R.string.OnboardingOverview_title)

        val component = getAppComponent()
        viewModel = OnboardingOverviewViewModel(
            PrilatiaApplication.instance(this),
            component.venueRepository(),
            component.paymentRepository(),
            component.userRepository(),
            component.plansRepository(),
            component.productsRepository()
        )
        // initState must run before the showSections call below, which reads the page data built
        // from the intent's assets, and before the view is attached.
        viewModel.initState(intent)
        viewModel.onViewAttached(this)

        sectionsLayout = findViewById(R.id.sectionsLayout)
        optionsLayout = findViewById(R.id.optionsLayout)
        findViewById<Button>(R.id.refreshButton).setOnClickListener { viewModel.downloadOnBoardingAssets() }
        findViewById<Button>(R.id.finishButton).setOnClickListener { finishOnboarding() }

        showSections(viewModel.getOnBoardingPageData())
        showOptions()
    }

    /**
     * Detaches in onDestroy rather than onPause, so the view stays attached while a confirmation
     * screen is on top.
     */
    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * Only RESULT_OK counts, so a cancelled confirmation leaves the view model's choice untouched.
     * confirmedChoice then stays set until the next choosePlan or chooseAllowance replaces it.
     * After a confirmed purchase the choice is handed over first and the download started second,
     * so the view model already holds the choice when it downloads. A new payment method from the
     * sheet only triggers the download.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == REQUEST_PAYMENT_CONFIRMATION || requestCode == PaymentSelectionBottomSheetFragment.REQUEST_ADD_PAYMENT_METHOD)
            && resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PAYMENT_CONFIRMATION) confirmedChoice?.invoke()
            viewModel.downloadOnBoardingAssets()
        }
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(!animation) else hideLoadingScreen(false)
    }

    /**
     * The view model keeps the page data it built from the starting assets, so the statuses are
     * worked out again from the downloaded ones.
     */
    override fun updateSectionsStatus() {
        showSections(OnBoardingPageData.buildOnBoardingPageData(this, viewModel.getOnBoardingAssets()))
        showOptions()
    }

    override fun showError(errorInfo: ErrorInfo) {
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    /**
     * Rebuilds every row on each call. Done outranks required, so a required section that is
     * finished shows as done. Only a payment-method row that is not done opens the payment sheet
     * on tap.
     */
    private fun showSections(pages: List<OnBoardingPageData>) {
        sectionsLayout.removeAllViews()
        pages.forEach { page ->
            val status = when {
                page.done -> R.string.OnboardingOverview_status_done
                page.required -> R.string.OnboardingOverview_status_required
                else -> R.string.OnboardingOverview_status_optional
            }
            val row = TextView(this).apply {
                text = getString(R.string.OnboardingOverview_section_status, page.title, getString(status))
                setPadding(0, 16, 0, 16)
            }
            if (page.section == OnBoardingPageData.Section.PAYMENT_METHOD && !page.done) {
                row.setOnClickListener { addPaymentMethod() }
            }
            sectionsLayout.addView(row)
        }
    }

    /**
     * Each header appears only when its list has entries. Without a loaded venue the currency
     * falls back to a dollar sign, e.g. a plan priced 25 is formatted through
     * formatCurrencyTwoDecimal("$", 25.0f).
     */
    private fun showOptions() {
        optionsLayout.removeAllViews()
        val assets = viewModel.getOnBoardingAssets()
        val currency = APIVenueService.venue?.currencySymbol ?: "$"
        if (assets.plans.isNotEmpty()) {
            addHeader(R.string.OnboardingOverview_plans)
            assets.plans.forEach { plan ->
                addOption("${plan.name} (${getString(R.string.PaymentConfirmation_price,
                    AppUtil.formatCurrencyTwoDecimal(currency, plan.price.toFloat()), plan.priceFrequency)})") { choosePlan(plan) }
            }
        }
        if (assets.allowances.isNotEmpty()) {
            addHeader(R.string.OnboardingOverview_passes)
            assets.allowances.forEach { pass ->
                addOption("${pass.name} (${AppUtil.formatCurrencyTwoDecimal(currency, pass.price.toFloat())})") { chooseAllowance(pass) }
            }
        }
    }

    private fun addHeader(title: Int) {
        optionsLayout.addView(TextView(this).apply {
            setText(title)
            setPadding(0, 24, 0, 8)
        })
    }

    private fun addOption(label: String, action: () -> Unit) {
        optionsLayout.addView(Button(this).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        })
    }

    /**
     * The confirmation screen gets a copy of the assets holding the choice; only a confirmed
     * purchase hands it to the view model, which keeps it for the assets the next download brings.
     */
    private fun choosePlan(plan: MemberPlan) {
        confirmedChoice = { viewModel.setSelectedPlan(plan) }
        val assets = assetsCopy()
        assets.selectedPlan = plan
        assets.selectedAllowance = null
        startActivityForResult(PlanPaymentConfirmationActivity.getStartingIntent(this, plan, assets), REQUEST_PAYMENT_CONFIRMATION)
    }

    private fun chooseAllowance(allowance: ProductItem) {
        confirmedChoice = { viewModel.setSelectedAllowance(allowance) }
        val assets = assetsCopy()
        assets.selectedPlan = null
        assets.selectedAllowance = allowance
        startActivityForResult(AllowancePaymentConfirmationActivity.getStartingIntent(this, assets), REQUEST_PAYMENT_CONFIRMATION)
    }

    /**
     * Round-trips the assets through Java serialization to get a deep copy. Setting selectedPlan
     * or selectedAllowance on the copy therefore leaves the view model's assets as they were until
     * confirmedChoice runs. Every object reachable from the assets must be Serializable, or
     * writeObject throws NotSerializableException.
     */
    private fun assetsCopy(): OnBoardingAssets {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(viewModel.getOnBoardingAssets()) } }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() as OnBoardingAssets }
    }

    private fun addPaymentMethod() {
        // Does nothing when no venue is loaded. A RESULT_OK reported under the sheet's
        // REQUEST_ADD_PAYMENT_METHOD code reloads the assets in onActivityResult.
        val venue = APIVenueService.venue ?: return
        PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
            this,
            getString(R.string.OnboardingOverview_add_payment_method),
            venue.payoutGateway.payoutMethods,
            APIAuthService.getMemberId(this),
            -1,
            venue.venueId
        )
    }

    private fun finishOnboarding() {
        // The same non-strict check VenueSelectorActivity uses, so only required fields and
        // properties must be filled. A missing requirement keeps the member here with a toast.
        if (!OnBoardingAssets.checkAllRequirements(this, viewModel.getOnBoardingAssets(), false)) {
            Toast.makeText(this, R.string.OnboardingOverview_requirements_missing, Toast.LENGTH_LONG).show()
            return
        }
        viewModel.finishOnboarding(this)
    }
}
