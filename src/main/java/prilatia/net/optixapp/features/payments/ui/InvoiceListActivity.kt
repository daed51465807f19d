/*
 * Lists the member's unpaid and paid invoices, reloading both on every resume and dropping the
 * request on pause. The two queries are zipped, so the screen updates once with both lists or
 * shows one error dialog. Each list becomes plain TextView rows in its own LinearLayout. Unpaid
 * rows show the balance due and open InvoicePaymentActivity with the invoice serialized by Gson.
 * Paid rows are display only.
 */
package prilatia.net.optixapp.features.payments.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Date
import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.observeOnMain

/**
 * The member's unpaid invoices (drafts and upcoming ones within the next month included) and paid
 * invoices; an unpaid one opens its payment options.
 */
class InvoiceListActivity : GenericActivity() {

    /**
     * Cleared on every pause and reused by the next resume.
     */
    private val disposable = CompositeDisposable()
    private lateinit var paymentRepository: PaymentRepository
    private lateinit var unpaidLayout: LinearLayout
    private lateinit var paidLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_list)
        setupDefaultToolbar(R.string.invoices_title)
        paymentRepository = getAppComponent().paymentRepository()
        unpaidLayout = findViewById(R.id.unpaidLayout)
        paidLayout = findViewById(R.id.paidLayout)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume refreshes the lists after returning from InvoicePaymentActivity.
        loadInvoices()
    }

    override fun onPause() {
        super.onPause()
        // clear rather than dispose, so the same container accepts the next load.
        disposable.clear()
    }

    private fun loadInvoices() {
        showLoadingScreen()
        // The cutoff is now plus 31 × 86,400,000 = 2,678,400,000 ms.
        val until = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(UPCOMING_DAYS))
        disposable.add(
            Single.zip(
                paymentRepository.getAccountInvoices(false, until, until, 1),
                paymentRepository.getAccountInvoices(true, until, until, 1)
            ) { unpaid, paid -> Pair(unpaid, paid) }
                .observeOnMain()
                .subscribe({ (unpaid, paid) ->
                    hideLoadingScreen(immediate = false)
                    showInvoices(unpaidLayout, unpaid.data.map { it.invoiceFragment }, true)
                    showInvoices(paidLayout, paid.data.map { it.invoiceFragment }, false)
                }, {
                    hideLoadingScreen(immediate = false)
                    ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok(), null, null)
                })
        )
    }

    private fun showInvoices(layout: LinearLayout, invoices: List<InvoiceFragment>, payable: Boolean) {
        // Old rows are removed first, so repeated resumes do not stack duplicates.
        layout.removeAllViews()
        if (invoices.isEmpty()) {
            layout.addView(TextView(this).apply { setText(R.string.invoices_none) })
        }
        invoices.forEach { invoice ->
            val amount = if (payable) invoice.balance ?: invoice.total else invoice.total
            val row = TextView(this).apply {
                text = getString(
                    R.string.invoices_row,
                    invoice.invoice_id,
                    invoice.status.rawValue,
                    AppUtil.formatCurrencyTwoDecimal(invoice.organization.organizationFragment.currency_symbol, amount.toFloat())
                ) + if (payable) "\n" + getString(R.string.invoices_due, AppUtil.dateStringMMMD_YYYY(this@InvoiceListActivity, invoice.invoice_due_timestamp, null)) else ""
                // setPadding takes pixels, so ROW_PADDING is in pixels.
                setPadding(0, ROW_PADDING, 0, ROW_PADDING)
            }
            if (payable) {
                // Only unpaid rows are clickable.
                row.setOnClickListener { openInvoice(invoice) }
            }
            layout.addView(row)
        }
    }

    private fun openInvoice(invoice: InvoiceFragment) {
        startActivity(Intent(this, InvoicePaymentActivity::class.java)
            .putExtra(InvoicePaymentActivity.EXTRA_INVOICE_FRAGMENT_GSON, Gson().toJson(invoice)))
    }

    companion object {
        private const val UPCOMING_DAYS = 31L
        private const val ROW_PADDING = 24
    }
}
