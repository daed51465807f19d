/*
 * Shows the payment options for one invoice and pays it, either with a stored payment method
 * through PaymentRepository or by opening an external checkout page. onCreate rebuilds the invoice
 * from a Gson extra, fills InvoicePaymentAdapter's table and shows the balance on the confirm
 * button. The adapter calls back into onPaymentOptionTapped and onAddPaymentMethodTapped. Adding a
 * method opens a bottom sheet whose result triggers refreshPaymentMethods, which reloads the
 * invoice and rebuilds the table. After a checkout launch, the dismissOnStart flag makes the next
 * onStart finish the screen with RESULT_RETURN_FROM_CHECKOUT, and all Rx subscriptions share one
 * CompositeDisposable that is cleared in onPause.
 */
package prilatia.net.optixapp.features.payments.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.features.payments.adapter.InvoicePaymentAdapter
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.fragment.InvoicePaymentOptionFragment
import prilatia.net.optixapp.type.InvoicePaymentOptionType
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Acts as the adapter's listener, so option taps and the add-method row arrive here as callbacks.
 */
class InvoicePaymentActivity : GenericActivity(),
                                InvoicePaymentAdapter.InvoicePaymentAdapterListener {

    /**
     * Holds every subscription started by this screen, and is handed to RxUtils.clear in onPause,
     * so network callbacks are tied to the foreground period of the activity.
     */
    private val disposable = CompositeDisposable()
    /**
     * Set in onCreate before any other use, then replaced by each successful refresh, so later
     * payments and titles read the latest server copy.
     */
    private lateinit var invoice: InvoiceFragment

    /**
     * Falls back to -1 when the invoice has no member or team, and the same value is passed on to
     * the draft-invoice lookup and the add-payment bottom sheet.
     */
    private var memberId = -1
    private var teamId = -1
    @Inject lateinit var paymentRepository: PaymentRepository
    @Inject lateinit var venueRepository: VenueRepository
    private lateinit var adapter: InvoicePaymentAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var confirmButton: DoneButtonLayout
    /**
     * Becomes true only after a checkout page was launched, so the next onStart, which runs when
     * the user comes back, closes this screen instead of showing stale options.
     */
    private var dismissOnStart = false

    // *********************************************************************************************
    // called each time this activity is created
    // *********************************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_payment)
        // Injection must run before any repository is touched, including in callbacks triggered
        // later in this method.
        PrilatiaApplication.appComponent(this).inject(this)

        // The extra must hold an InvoiceFragment serialized with Gson under
        // EXTRA_INVOICE_FRAGMENT_GSON.
        val invoiceJsonStr = intent.getStringExtra(EXTRA_INVOICE_FRAGMENT_GSON)
        invoice = Gson().fromJson(invoiceJsonStr, InvoiceFragment::class.java)

        AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_SCREEN, mapOf(
                "invoiceId" to invoice.invoice_id,
                "total" to invoice.total.toString()
        ))

        memberId = invoice.member?.memberFragment?.member_id ?: -1
        // team_id is converted with toInt, and a missing team yields -1.
        teamId = invoice.team?.team_id?.toInt() ?: -1

        adapter = InvoicePaymentAdapter(this, this)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With no payment_options the table is never built, so the adapter has no selection and
        // the confirm button is hidden below.
        invoice.payment_options?.let {
            adapter.constructTable(it)
        }
        recyclerView.adapter = adapter

        // default toolbar
        setupDefaultToolbar(R.string.PaymentMethods_title_confirm)

        // confirm payment button container
        confirmButton = findViewById(R.id.confirmPaymentButton)
        confirmButton.setPrimaryButtonClickListener { confirmPaymentButtonClicked() }

        // Total amount to pay
        invoice.organization.organizationFragment.currency_symbol.let {
            // A null balance is treated as 0.0 before formatting with the organization's currency
            // symbol, and the description is only enabled when the formatted text is non-empty.
            invoice.balance.let { b ->
                val formattedString = AppUtil.formatCurrencyTwoDecimal(it, (b ?: 0.0).toFloat())
                if (formattedString.isNotEmpty()) {
                    confirmButton.enableDescription(true)
                    confirmButton.setSpannableText(this, "Total ", false, formattedString, false)
                }
            }
        }

        // Checks whether constructTable left a method preselected; if so, the button is set up
        // exactly as if that option had been tapped.
        if (adapter.selectedPaymentMethod == null) {
            confirmButton.visibility = View.GONE
        } else {
            onPaymentOptionTapped(adapter.selectedPaymentMethod!!)
        }
    }

    // **********************************************************************************************
    // Activity results/requests
    // **********************************************************************************************
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a return from adding a payment method triggers a refresh of the invoice and its
        // options. Other results are ignored here.
        if (requestCode == PaymentSelectionBottomSheetFragment.REQUEST_ADD_PAYMENT_METHOD) {
            refreshPaymentMethods()
        }
    }

    override fun onStart() {
        super.onStart()

        // The flag is reset before finishing so the dismissal happens once even if onStart runs
        // again.
        if (dismissOnStart) {
            dismissOnStart = false
            setResult(RESULT_RETURN_FROM_CHECKOUT)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()

        RxUtils.clear(disposable)
    }

    override fun loadingScreenAnimationCompleted() {
        // Passes true to the base implementation, then clears the back stack down to HomeActivity
        // and opens the invoice list above it, confirming the paid invoice with a toast.
        super.loadingScreenAnimationCompleted(true)

        // nav to the home activity
        startActivity(Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        OptixNavUtils.Payments.showInvoices(this)

        Toast.makeText(this, R.string.ConfirmPayment_invoice_paid, Toast.LENGTH_LONG).show()
    }

    // **********************************************************************************************
    // Interaction with the payment options
    // **********************************************************************************************
    private fun confirmPaymentButtonClicked() {
        // Reads the selection at tap time, so a refresh that rebuilt the table between taps is
        // respected.
        val pm = adapter.selectedPaymentMethod
        AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_TAPPED)

        if (pm == null) {
            Toast.makeText(this, R.string.ConfirmPayment_no_method_selected, Toast.LENGTH_LONG).show()
            return
        }

        // Confirm pay dialog
        val title = "Pay invoice for ${invoice.organization.organizationFragment.currency_symbol.let {
            val b = invoice.balance
            AppUtil.formatCurrencyTwoDecimal(it, (b ?: 0.0).toFloat())
        }}?"
        val message = "Using ${pm.name}"
        // Analytics payload sent only when the user confirms; pmId is an empty string when the
        // option has no stored method id.
        val info = HashMap<String, String?>()

        // Place relevant info into a map for Analytics usage
        info["invoiceId"] = invoice.invoice_id
        info["title"] = title
        info["message"] = message
        info["type"] = pm.type.rawValue
        info["url"] = pm.url.toString()
        info["pmId"] = pm.stored_pm?.paymentMethodFragment?.id ?: ""

        // The stored path needs a non-null stored method id, and the checkout path needs a
        // non-null url; any other combination, including unknown types, falls to the final branch.
        if (pm.type == InvoicePaymentOptionType.STORED && pm.stored_pm?.paymentMethodFragment?.id != null) {
            Dialogs.DialogCreator(this)
                    .alert(title, message)
                    .withPositive("Confirm") { _, _ ->
                        showLoadingScreen(true)
                        AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_CONFIRMED, info)
                        payInvoiceWithStoredPaymentMethod(pm.stored_pm.paymentMethodFragment.id)
                    }
                    .withCancel { _, _ -> }
                    .show()

        } else if (pm.type == InvoicePaymentOptionType.CHECKOUT && pm.url != null) {
            // The checkout branch shows the same dialog, but on Confirm it opens the url in
            // whatever app handles ACTION_VIEW rather than paying in-app.
            Dialogs.DialogCreator(this)
                    .alert(title, message)
                    .withPositive("Confirm") { _, _ ->
                        val uri: Uri
                        // If parsing fails or no app opens the page, the action stops early and
                        // dismissOnStart stays false.
                        try {
                            uri = Uri.parse(pm.url)
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (exception: Exception) {
                            AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_CONFIRMED_FAILED, mapOf(
                                "errro" to "${exception.localizedMessage} - Unable to open Payment Gateway website. Please contact the admin for more info."
                            ))
                            Toast.makeText(this, "Unable to open Payment Gateway website. Please contact the admin for more info.", Toast.LENGTH_LONG).show()
                            return@withPositive
                        }
                        // Reached only after startActivity returned, so the flag is set only when
                        // the checkout page was actually handed off.
                        AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_CONFIRMED, info)
                        dismissOnStart = true
                    }
                    .withCancel { _, _ -> }
                    .show()

        } else {
            // Covers an unsupported type or a stored or checkout option lacking its id or url.
            AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_CONFIRMED_FAILED, mapOf(
                "errro" to "Unsupported payment method selected. Please contact admin for more information."
            ))
            Toast.makeText(this, R.string.ConfirmPayment_unsupported_method_selected, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reloads the invoice by draft key or by invoice id and rebuilds the options, keeping the
     * confirm button in step with the adapter's new selection.
     */
    private fun refreshPaymentMethods() {
        showLoadingScreen(false)
        // Draft invoices have no usable invoice id here and are looked up by member, team and
        // expected invoicing timestamp; a missing timestamp becomes 0.
        if (invoice.status == InvoiceStatus.PENDING) {
            val time = invoice.expected_invoicing_timestamp ?: 0

            val single = paymentRepository.getDraftInvoiceDetail(
                memberId, teamId, time)
                    .observeOnMain()

            disposable.add(
                    single.logErrors().subscribe({ response ->
                        hideLoadingScreen(immediate = false)
                        // The whole invoice is replaced, so status, balance and options used by
                        // later taps come from this response.
                        invoice = response.invoiceFragment

                        invoice.payment_options?.let {
                            adapter.constructTable(it)
                        }


                        // Determine whether to show Confirm button
                        if (adapter.selectedPaymentMethod == null) {
                            confirmButton.visibility = View.GONE
                        } else {
                            onPaymentOptionTapped(adapter.selectedPaymentMethod!!)
                        }

                    }, { ex ->
                        handleErrors(ErrorHandling.parseErrorAndLog(
                                context = this,
                                logEvent = LogEvents.INVOICE_PAYMENT_OPTIONS_FAILED_TO_FETCH_INVOICE,
                                throwable = ex))

                    })
            )
        } else {
            // Non-draft invoices are reloaded by invoice_id parsed as an Int.
            val single = paymentRepository.getInvoiceDetail(invoice.invoice_id.toInt())
                    .observeOnMain()

            disposable.add(
                    single.logErrors().subscribe({ optionalQuery ->
                        hideLoadingScreen(immediate = false)
                        // When the optional result is empty, the previous invoice and table stay,
                        // but the button state below is still recomputed.
                        optionalQuery.get().let {
                            if (it != null) {
                                val invoiceFragment = it.invoiceFragment
                                invoice = invoiceFragment

                                invoice.payment_options?.let {
                                    adapter.constructTable(it)
                                }

                            }
                        }

                        // Determine whether to show Confirm button
                        if (adapter.selectedPaymentMethod == null) {
                            confirmButton.visibility = View.GONE
                        } else {
                            onPaymentOptionTapped(adapter.selectedPaymentMethod!!)
                        }

                    }, { ex ->
                        handleErrors(ErrorHandling.parseErrorAndLog(
                                context = this,
                                logEvent = LogEvents.INVOICE_PAYMENT_OPTIONS_FAILED_TO_FETCH_INVOICE,
                                throwable = ex))

                    })
            )
        }
    }

    /**
     * Pays an invoice with a stored payment method.
     */
    private fun payInvoiceWithStoredPaymentMethod(paymentId: String) {
        // paymentId comes from the stored method fragment and must parse as an Int, since toInt
        // throws NumberFormatException otherwise.
        showLoadingScreen(false)
        val logMap = HashMap<String, String?>()
        logMap["invoiceId"] = invoice.invoice_id
        logMap["paymentId"] = paymentId
        logMap["status"] = invoice.status.rawValue

        // The Int emitted by either call is not read; success only hides the loading screen.
        val single: Single<Int>

        if (invoice.status == InvoiceStatus.PENDING) {
            // invoice is draft
            val teamId = invoice.team?.team_id?.toInt() ?: -1
            val memberId = invoice.member?.memberFragment?.member_id ?: -1
            val expectedInvoicingTimestamp = invoice.expected_invoicing_timestamp ?: -1

            logMap["teamId"] = teamId.toString()
            logMap["memberId"] = memberId.toString()
            logMap["expectedTimestamp"] = expectedInvoicingTimestamp.toString()

            AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAYING_WITH_STORED_METHOD, logMap)

            single = paymentRepository.payDraftInvoice(teamId,
                    memberId,
                    paymentId.toInt(),
                    expectedInvoicingTimestamp)
                    .withDefaultThreading()
        } else {
            // For a non-draft invoice the log map carries only the invoice id, payment id and
            // status.
            AmplitudeAnalytics.trackEvent(this, LogEvents.INVOICE_PAYMENT_OPTIONS_PAYING_WITH_STORED_METHOD, logMap)

            single = paymentRepository.payInvoice(invoice.invoice_id.toInt(),
                    paymentId.toInt()).withDefaultThreading()
        }

        disposable.add(
                single.subscribe({
                    // Hides the loading screen immediately on success, whereas errors and
                    // refreshes hide it with immediate = false.
                    hideLoadingScreen(immediate = true)

                }, { ex ->
                    handleErrors(ErrorHandling.parseErrorAndLog(
                            context = this,
                            logEvent = LogEvents.INVOICE_PAYMENT_OPTIONS_PAY_FAILED,
                            throwable = ex))
                })
        )
    }

    /**
     * Called by the adapter on a tap and by this class whenever a selection exists after building
     * the table.
     */
    override fun onPaymentOptionTapped(option: InvoicePaymentOptionFragment) {
        // Make the Confirm payment button visible
        confirmButton.visibility = View.VISIBLE

        // Set the text on the button, based on payment method type
        if (option.type == InvoicePaymentOptionType.STORED) {
            // Types other than STORED and CHECKOUT leave the previous button text in place while
            // still making the button visible.
            confirmButton.setPrimaryActionButtonText("Confirm payment")

        } else if (option.type == InvoicePaymentOptionType.CHECKOUT) {
            confirmButton.setPrimaryActionButtonText("Continue to payment")
        }

    }

    /**
     * Fetches the venue to learn its payout methods, then opens the bottom sheet; the sheet's
     * result returns through onActivityResult with REQUEST_ADD_PAYMENT_METHOD, which triggers a
     * refresh.
     */
    override fun onAddPaymentMethodTapped() {
        showLoadingScreen(false)
        val sub = venueRepository.getVenue(false)
                .subscribe({ venue ->
                    hideLoadingScreen(immediate = false)

                    // The venue id is read from APIVenueService.venue rather than from the fetched
                    // venue, falling back to -1 when that is null.
                    PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
                            this,
                            "Add payment method",
                            venue.payoutGateway.payoutMethods,
                            memberId,
                            teamId,
                            APIVenueService.venue?.venueId ?: -1)
                },
                { throwable ->
                    val errorInfo = ErrorHandling.parseError(throwable)
                    handleErrors(errorInfo)
                })

        disposable.add(sub)
    }

    // **********************************************************************************************
    // Error handling
    // **********************************************************************************************
    private fun handleErrors(errorInfo: ErrorInfo) {
        // The loading screen is hidden first so the error dialog is not covered by it.
        hideLoadingScreen(immediate = false)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    companion object {
        /**
         * Key under which callers must place the Gson JSON of the InvoiceFragment.
         */
        const val EXTRA_INVOICE_FRAGMENT_GSON = "extra:invoiceFragmentGson"
        /**
         * Result code set when the screen closes itself after a checkout page was opened.
         */
        const val RESULT_RETURN_FROM_CHECKOUT = 1051
    }
}
