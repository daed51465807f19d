package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * Prices the selected plan (the draft invoices a signup would raise) and subscribes to it. In
 * onboarding the plan comes inside the assets, otherwise on its own.
 */
class PlanPaymentConfirmationActivity : GenericActivity(), PlanPaymentConfirmationLifecycle.View {
    companion object {
        const val SELECTED_PLAN = "selected_plan"
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, plan: MemberPlan, onBoardingAssets: OnBoardingAssets?): Intent {
            return Intent(context, PlanPaymentConfirmationActivity::class.java).apply {
                putExtra(SELECTED_PLAN, plan as Parcelable)
                onBoardingAssets?.let { putExtra(ON_BOARDING_ASSETS, it) }
            }
        }
    }

    private lateinit var viewModel: PlanPaymentConfirmationLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private val disposable = CompositeDisposable()

    /**
     * Null until the price is known.
     */
    private var invoices: List<UserSignupDraftQuery.Invoice>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_confirmation)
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

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.subscribeButton).setOnClickListener { subscribe() }
        findViewById<Button>(R.id.withoutButton).apply {
            setText(R.string.PaymentConfirmation_without_plan)
            visibility = if (viewModel.getOnBoardingAssets() != null) View.VISIBLE else View.GONE
            setOnClickListener { viewModel.subscribeWithoutPlan() }
        }

        if (viewModel.getSelectedPlan() != null) {
            viewModel.getVenueData()
        }
    }

    /**
     * The payment method sheet's gateway reports back here; the purchase goes on once a method is
     * added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PaymentSelectionBottomSheetFragment.REQUEST_ADD_PAYMENT_METHOD && resultCode == RESULT_OK) {
            viewModel.payAfterAddingPayment()
        }
    }

    override fun onDestroy() {
        disposable.clear()
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * A plan with a price needs a payment method; without one the member adds it first and the
     * subscription follows.
     */
    private fun subscribe() {
        val plan = viewModel.getSelectedPlan()
        if (plan == null) {
            Toast.makeText(this, R.string.PaymentConfirmation_no_plan, Toast.LENGTH_LONG).show()
            return
        }
        if (invoices?.isEmpty() != true && viewModel.getPaymentMethod() == null) {
            addPaymentMethod()
            return
        }
        viewModel.subscribeToPlan(plan)
    }

    private fun addPaymentMethod() {
        showLoadingScreen()
        disposable.add(getAppComponent().venueRepository().getVenue(false)
            .subscribe({ venue ->
                hideLoadingScreen(false)
                PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
                    this,
                    getString(R.string.PaymentConfirmation_add_payment_method),
                    venue.payoutGateway.payoutMethods,
                    APIAuthService.getMemberId(this),
                    -1,
                    venue.venueId
                )
            }, {
                showError(ErrorHandling.parseError(it))
            }))
    }

    /**
     * animation marks a subscription: its end means the member is subscribed.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(!animation)
        } else {
            hideLoadingScreen(false)
            if (animation) {
                Toast.makeText(this, R.string.PaymentConfirmation_subscribed, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun buildInitialLayout(plan: MemberPlan) {
        val currency = APIVenueService.venue?.currencySymbol ?: "$"
        findViewById<TextView>(R.id.titleTextView).text = plan.name
        findViewById<TextView>(R.id.detailTextView).text = getString(
            R.string.PaymentConfirmation_price,
            AppUtil.formatCurrencyTwoDecimal(currency, plan.price.toFloat()),
            plan.priceFrequency
        )
    }

    override fun updatePaymentListLayout(plan: MemberPlan, invoices: List<UserSignupDraftQuery.Invoice>) {
        this.invoices = invoices
        findViewById<TextView>(R.id.emptyTextView).visibility = if (invoices.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = PaymentConfirmationAdapter(this, plan, null, invoices, viewModel.getOnBoardingAssets() != null)
    }

    override fun showError(errorInfo: ErrorInfo) {
        hideLoadingScreen(false)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    override fun showHasAllowanceAlready() {
        AlertDialog.Builder(this)
            .setTitle(R.string.PaymentConfirmation_has_allowance_title)
            .setMessage(R.string.PaymentConfirmation_has_allowance_message)
            .setCancelable(false)
            .setPositiveButton(R.string.apiError_OK) { _, _ ->
                setResult(RESULT_OK)
                finish()
            }
            .show()
    }
}
