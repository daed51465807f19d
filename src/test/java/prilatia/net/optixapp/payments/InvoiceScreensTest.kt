/*
 * Exercises the invoice list and invoice payment screens against the server's invoices table. An
 * invoice reaches the payment screen as Gson JSON in an intent extra. A test can therefore reuse
 * the intent the list starts, or decode it, edit its options and encode it again. Paying goes
 * through the primary button and then the confirmation dialog. Outcomes are read from the invoices
 * and payment_methods tables, and the checkout test also posts to the server directly to change an
 * invoice's status.
 */
package prilatia.net.optixapp.payments

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.features.payments.gateway.PaymentGatewayActivity
import prilatia.net.optixapp.features.payments.ui.InvoiceListActivity
import prilatia.net.optixapp.features.payments.ui.InvoicePaymentActivity
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.testing.AppTest

class InvoiceScreensTest : AppTest() {

    /** Opens the invoice list and taps the unpaid invoice with the id; returns the intent it starts. */
    private fun openFromList(invoiceId: Int): Intent {
        val list = Robolectric.buildActivity(InvoiceListActivity::class.java).setup().get()
        val unpaid = list.findViewById<LinearLayout>(R.id.unpaidLayout)
        // Rows load asynchronously, so the list is polled until a row containing "#id" appears;
        // first then taps the earliest such row.
        awaitUntil { rows(unpaid).any { it.text.contains("#$invoiceId") } }
        rows(unpaid).first { it.text.contains("#$invoiceId") }.performClick()
        return shadowOf(list).nextStartedActivity
    }

    /**
     * Every child is cast to TextView, so any other kind of row throws ClassCastException.
     */
    private fun rows(layout: ViewGroup) = (0 until layout.childCount).map { layout.getChildAt(it) as TextView }

    private fun confirm(activity: InvoicePaymentActivity) {
        activity.findViewById<Button>(R.id.primaryButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the dialog's positive button, so the
        // payment request has started before the caller waits on results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun invoiceFrom(intent: Intent): InvoiceFragment =
        Gson().fromJson(intent.getStringExtra(InvoicePaymentActivity.EXTRA_INVOICE_FRAGMENT_GSON), InvoiceFragment::class.java)

    private fun paymentIntent(invoice: InvoiceFragment) = Intent(app, InvoicePaymentActivity::class.java)
        .putExtra(InvoicePaymentActivity.EXTRA_INVOICE_FRAGMENT_GSON, Gson().toJson(invoice))

    private fun invoiceStatus(id: Int) = table("invoices").first { it["invoice_id"].toString().toDouble().toInt() == id }["status"]

    @Test
    fun listShowsUnpaidAndPaidInvoices() {
        login()
        val list = Robolectric.buildActivity(InvoiceListActivity::class.java).setup().get()
        val unpaid = list.findViewById<LinearLayout>(R.id.unpaidLayout)
        val paid = list.findViewById<LinearLayout>(R.id.paidLayout)
        awaitUntil { rows(paid).any { it.text.contains("#9103") } }
        val unpaidText = rows(unpaid).joinToString { it.text }
        // Unpaid rows show the id and status: 9101 is pending and 9102 is due.
        assertTrue(unpaidText, unpaidText.contains("#9101 · PENDING") && unpaidText.contains("#9102 · DUE"))
        // The paid list holds exactly one row, and a paid invoice shows no due text.
        assertTrue(rows(paid).single().text.let { it.contains("#9103 · PAID") && !it.contains("Due") })
    }

    @Test
    fun payingTheDueInvoiceWithTheStoredCardMarksItPaid() {
        login()
        val payment = Robolectric.buildActivity(InvoicePaymentActivity::class.java, openFromList(9102)).setup().get()
        confirm(payment)
        // The status change and the move to home both follow async work, so each one is polled.
        awaitUntil { invoiceStatus(9102) == "PAID" }
        awaitUntil { shadowOf(payment).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
    }

    @Test
    fun payingTheDraftWithNoMethodOffersToAddOneAndTheGatewayStoresNothing() {
        login()
        val draft = openFromList(9101)
        // Both stored cards are removed after the intent is captured, so the payment screen opens
        // with no method to pay with.
        component.paymentRepository().removeCard(761, 7).await()
        component.paymentRepository().removeCard(762, 7).await()
        val payment = Robolectric.buildActivity(InvoicePaymentActivity::class.java, draft).setup().get()
        confirm(payment)
        // With no method, confirming shows a dialog whose positive button reads Add.
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "Add" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        var sheet: PaymentSelectionBottomSheetFragment? = null
        awaitUntil {
            sheet = payment.supportFragmentManager.findFragmentByTag(PaymentSelectionBottomSheetFragment.TAG) as PaymentSelectionBottomSheetFragment?
            sheet?.view != null
        }
        val methods = sheet!!.requireView().findViewById<LinearLayout>(R.id.methodsLayout)
        (0 until methods.childCount).map { methods.getChildAt(it) as Button }.first { it.text == "card" }.performClick()
        val gateway = shadowOf(payment).nextStartedActivityForResult
        assertEquals(PaymentGatewayActivity::class.java.name, gateway.intent.component?.className)
        // The gateway is started with request code 9, which the payment screen matches when the
        // answer comes back.
        assertEquals(9, gateway.requestCode)

        shadowOf(payment).receiveResult(gateway.intent, android.app.Activity.RESULT_CANCELED, null)
        // After the cancelled gateway result the options reload to two items, nothing is stored
        // for member 7001, and the invoice stays PENDING.
        awaitUntil { payment.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        assertTrue(table("payment_methods").none { it["owner_type"] == "member" && it["owner_id"].toString().toDouble().toInt() == 7001 })
        assertEquals("PENDING", invoiceStatus(9101))
    }

    @Test
    fun checkoutOpensTheBrowserOrSaysNoAppCanAndClosesOnReturn() {
        login()
        val controller = Robolectric.buildActivity(InvoicePaymentActivity::class.java, openFromList(9102)).setup()
        val payment = controller.get()
        val recyclerView = payment.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is laid out by hand so its option rows exist and can be found and clicked.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 480, 800)
        (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titleTextView)?.text == "Pay online" }.performClick()
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, and
        // the screen turns that into a toast; turning it off lets the browser intent through.
        shadowOf(app).checkActivities(true)
        confirm(payment)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to open Payment Gateway website"))
        shadowOf(app).checkActivities(false)
        confirm(payment)

        val browser = shadowOf(payment).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser URL is the server base URL followed by checkout/ and the invoice id.
        assertEquals("${server.baseUrl()}checkout/9102", browser.dataString)
        fun post(url: String) = OkHttpClient().newCall(Request.Builder().url(url).post(FormBody.Builder().build()).build()).execute().close()
        post(browser.dataString!!)
        // Posting to the checkout URL alone leaves the invoice DUE; only the admin endpoint marks
        // it PAID.
        assertEquals("DUE", invoiceStatus(9102))
        post("${server.baseUrl()}admin/checkout/9102")
        assertEquals("PAID", invoiceStatus(9102))
        // Returning to the screen through restart and start is what makes it finish after
        // checkout.
        controller.pause().stop().restart().start()
        assertTrue(payment.isFinishing)
    }

    @Test
    fun confirmingWithNoMethodSelectedShowsAToast() {
        login()
        val invoice = invoiceFrom(openFromList(9102))
        // Every option is copied with is_default false, so no method is preselected.
        val intent = paymentIntent(invoice.copy(payment_options = invoice.payment_options!!.map {
            it.copy(invoicePaymentOptionFragment = it.invoicePaymentOptionFragment.copy(is_default = false))
        }))
        val payment = Robolectric.buildActivity(InvoicePaymentActivity::class.java, intent).setup().get()
        // With no default option the confirm button stays hidden, and the primary button shows a
        // toast instead of paying.
        assertEquals(View.GONE, payment.findViewById<View>(R.id.confirmPaymentButton).visibility)
        payment.findViewById<Button>(R.id.primaryButton).performClick()
        assertEquals(app.getString(R.string.ConfirmPayment_no_method_selected), ShadowToast.getTextOfLatestToast())
        assertEquals("DUE", invoiceStatus(9102))
    }
}
