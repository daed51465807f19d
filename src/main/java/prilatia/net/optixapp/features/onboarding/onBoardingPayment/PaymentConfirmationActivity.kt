/*
 * Base activity for the plan and pass confirmation screens. Subclasses supply the payment method,
 * the billed account and what to do once a method is added. They wire their buttons through
 * setUpButtons and route the subscribe button through purchase. showInvoices records the draft
 * invoices, which purchase reads to decide whether a payment method is needed first. In that case
 * addPaymentMethod opens the payment selection sheet, and the gateway's result comes back through
 * onActivityResult into payAfterAddingPayment. The show* methods serve as the subclasses'
 * lifecycle View callbacks.
 */
package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * What the plan and the pass confirmation share: the draft invoices of the selected item, a payment
 * method added before a priced purchase, and the end of the purchase.
 */
abstract class PaymentConfirmationActivity : GenericActivity() {
    /**
     * Holds the venue and contract load of addPaymentMethod; cleared in onDestroy.
     */
    private val disposable = CompositeDisposable()
    private lateinit var recyclerView: RecyclerView

    /**
     * Null until the price is known.
     */
    private var invoices: List<UserSignupDraftQuery.Invoice>? = null

    protected abstract val paymentMethod: PaymentMethod?

    /** The account the purchase bills; empty for the member's own. */
    protected abstract val billedAccountId: String

    protected abstract fun payAfterAddingPayment()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place when the base class's setup
        // runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        // The layout is set here, so subclasses can find its views right after super.onCreate, and
        // recyclerView exists before any showInvoices call.
        setContentView(R.layout.activity_payment_confirmation)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * withoutShown false makes the secondary button GONE. Each call attaches new click listeners,
     * replacing earlier ones.
     */
    protected fun setUpButtons(@StringRes withoutText: Int, withoutShown: Boolean, subscribeWithout: () -> Unit, subscribe: () -> Unit) {
        findViewById<Button>(R.id.subscribeButton).setOnClickListener { subscribe() }
        findViewById<Button>(R.id.withoutButton).apply {
            setText(withoutText)
            visibility = if (withoutShown) View.VISIBLE else View.GONE
            setOnClickListener { subscribeWithout() }
        }
    }

    /**
     * Nothing selected is refused; a priced purchase needs a payment method, so without one the
     * member adds it first and the purchase follows.
     */
    protected fun purchase(selected: Boolean, @StringRes noSelection: Int, subscribe: () -> Unit) {
        if (!selected) {
            Toast.makeText(this, noSelection, Toast.LENGTH_LONG).show()
        } else if (invoices?.isEmpty() != true && paymentMethod == null) {
            addPaymentMethod()
        } else {
            subscribe()
        }
    }

    protected fun showInvoices(invoices: List<UserSignupDraftQuery.Invoice>, adapter: PaymentConfirmationAdapter) {
        this.invoices = invoices
        // The empty message shows only when the priced list has no invoices.
        findViewById<TextView>(R.id.emptyTextView).visibility = if (invoices.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = adapter
    }

    /**
     * The payment method sheet's gateway reports back here; the purchase goes on once a method is
     * added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled results are ignored.
        if (requestCode == PaymentSelectionBottomSheetFragment.REQUEST_ADD_PAYMENT_METHOD && resultCode == RESULT_OK) {
            payAfterAddingPayment()
        }
    }

    override fun onDestroy() {
        // Disposes a pending venue load so its callbacks cannot reach a destroyed activity.
        disposable.clear()
        super.onDestroy()
    }

    /** The method is added for the team behind the billed account, if it has one. */
    private fun addPaymentMethod() {
        showLoadingScreen()
        val component = getAppComponent()
        // Pairs the venue with the team id of the last contract whose account is the billed
        // account; when no contract matches, the team id is null.
        disposable.add(component.venueRepository().getVenue(false)
            .zipWith(component.userRepository().getAccountContracts().toFlowable()) { venue, contracts ->
                venue to contracts.lastOrNull { it.account.accountId == billedAccountId }?.account?.teamId
            }
            .subscribe({ (venue, teamId) ->
                hideLoadingScreen(false)
                PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
                    this,
                    getString(R.string.PaymentConfirmation_add_payment_method),
                    venue.payoutGateway.payoutMethods,
                    APIAuthService.getMemberId(this),
                    AppUtil.parseStringToInt(teamId),
                    venue.venueId
                )
            }, {
                // showError also hides the loading screen that addPaymentMethod opened.
                showError(ErrorHandling.parseError(it))
            }))
    }

    /**
     * animation marks a purchase: its end means the member is subscribed.
     */
    fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(!animation)
        } else {
            hideLoadingScreen(false)
            // Only a purchase (animation true) ends with the subscribed toast, RESULT_OK and
            // finish; other loads just hide the loading screen.
            if (animation) {
                Toast.makeText(this, R.string.PaymentConfirmation_subscribed, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    fun showError(errorInfo: ErrorInfo) {
        hideLoadingScreen(false)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    fun showHasAllowanceAlready() {
        // Not cancelable, so the only way out is OK. It finishes with RESULT_OK, the same result
        // as a completed purchase.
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
