package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * Prices the pass selected in the onboarding assets (the draft invoices a signup would raise) and
 * buys it.
 */
class AllowancePaymentConfirmationActivity : GenericActivity(), AllowancePaymentConfirmationLifecycle.View {
    companion object {
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets): Intent {
            return Intent(context, AllowancePaymentConfirmationActivity::class.java)
                .putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
        }
    }

    private lateinit var viewModel: AllowancePaymentConfirmationLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private val disposable = CompositeDisposable()

    /**
     * Null until the price is known.
     */
    private var invoices: List<UserSignupDraftQuery.Invoice>? = null

    /**
     * getSelectedAllowance throws without one, so the screen asks the assets first.
     */
    private val hasAllowance: Boolean
        get() = viewModel.getOnBoardingAssets()?.selectedAllowance != null

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_confirmation)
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
        viewModel.initState(intent)
        viewModel.onViewAttached(this)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.subscribeButton).setOnClickListener { subscribe() }
        findViewById<Button>(R.id.withoutButton).apply {
            setText(R.string.PaymentConfirmation_without_pass)
            visibility = View.VISIBLE
            setOnClickListener { viewModel.subscribeWithoutPass() }
        }

        if (hasAllowance) {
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
     * A pass with a price needs a payment method; without one the member adds it first and the
     * purchase follows.
     */
    private fun subscribe() {
        if (!hasAllowance) {
            Toast.makeText(this, R.string.PaymentConfirmation_no_pass, Toast.LENGTH_LONG).show()
            return
        }
        if (invoices?.isEmpty() != true && viewModel.getPaymentMethod() == null) {
            addPaymentMethod()
            return
        }
        viewModel.subscribeToPass()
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
     * animation marks a purchase: its end means the pass is bought.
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

    override fun buildInitialLayout(allowance: ProductItem) {
        findViewById<TextView>(R.id.titleTextView).text = allowance.name
        findViewById<TextView>(R.id.detailTextView).text =
            AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", allowance.price.toFloat())
    }

    override fun updatePaymentListLayout(allowance: ProductItem, invoices: List<UserSignupDraftQuery.Invoice>) {
        this.invoices = invoices
        findViewById<TextView>(R.id.emptyTextView).visibility = if (invoices.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = PaymentConfirmationAdapter(this, null, allowance, invoices, true)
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

    /**
     * A failed purchase can be tried again when the error allows it.
     */
    override fun showPaymentError(errorInfo: ErrorInfo) {
        hideLoadingScreen(false)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, Runnable { viewModel.subscribeToPass() })
    }
}
