/*
 * Exercises the payment repository from the component against the test backend. It covers cards,
 * the default card, autopay and card removal, then invoice lists, detail, drafts, email sending
 * and payment, and finally error mapping. After each call that changes state, the test reads the
 * matching stored row by id to confirm the write, so the order of calls within a test matters.
 */
package prilatia.net.optixapp.repositories

import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class PaymentRepositoryTest : AppTest() {

    @Test
    fun cardsDefaultCardAutopayAndRemoval() {
        login()
        val repo = component.paymentRepository()
        // A first argument of 0 with member 7001 returns the member's own cards and autopay flag;
        // the same pair turns autopay off below.
        val mine = repo.getCard(0, 7001).await()
        assertEquals(listOf("4242" to true, "5454" to false), mine.cards.map { it.last4 to it.defaultCard })
        assertEquals(true, mine.autoPayEnabled)
        val team = repo.getCardsWithTeamInfo(Organization(301, "Blue Fin Studio")).await()
        assertEquals(Triple("Blue Fin Studio", 0, false), Triple(team.team.name, team.cards.size, team.autoPayEnabled))
        assertTrue(repo.setDefaultCard(762, 7).await())
        assertEquals(true, record("payment_methods", "payment_method_id", 762)["default"])
        assertTrue(repo.setAutoPayment(0, 7001, false).await())
        assertEquals(false, record("members", "member_id", 7001)["auto_pay"])
        assertTrue(repo.removeCard(762, 7).await())
        // Once 762 is removed, only 4242 remains and it reads as the default card.
        assertEquals(listOf("4242" to true), repo.getCard(0, 7001).await().cards.map { it.last4 to it.defaultCard })
    }

    @Test
    fun invoicesListDetailDraftPayAndSend() {
        login()
        val repo = component.paymentRepository()
        // The date is 90 days ahead in milliseconds, 90 × 86,400,000, and it is passed as both
        // date bounds.
        val later = Date(System.currentTimeMillis() + 90L * 86400_000)
        // The ids are sorted because only the set is checked; passing true instead returns only
        // 9103.
        assertEquals(listOf("9101", "9102", "9104"), repo.getAccountInvoices(false, later, later, 1).await().data.map { it.invoiceFragment.invoice_id }.sorted())
        assertEquals(listOf("9103"), repo.getAccountInvoices(true, later, later, 1).await().data.map { it.invoiceFragment.invoice_id })
        val due = repo.getInvoiceDetail(9102).await().get()!!.invoiceFragment
        // The total is the subtotal plus 15 percent: 90 + 13.5 = 103.5.
        assertEquals(listOf("DUE", "90.0", "103.5"), listOf(due.status.rawValue, "${due.subtotal}", "${due.total}"))
        assertEquals(listOf("STORED", "STORED", "CHECKOUT"), due.payment_options!!.map { it.invoicePaymentOptionFragment.type.rawValue })
        assertEquals("9101", repo.getDraftInvoiceDetail(7001, 0, 0).await().invoiceFragment.invoice_id)
        // The draft invoice is reached both by member id and by the current access token, and both
        // give 9101.
        assertEquals("9101", repo.getDraftInvoiceDetail(component.authManager().accessToken()).await().invoiceFragment.invoice_id)
        assertEquals("9102", repo.sendEmail(9102, "alex@bluefin.example").await().invoice_id)
        assertEquals("alex@bluefin.example", (record("invoices", "invoice_id", 9102)["sent_to"] as List<Map<String, Any?>>).single()["email"])
        assertEquals(9102, repo.payInvoice(9102, 761).await())
        assertEquals(9101, repo.payDraftInvoice(0, 7001, 762, 0).await())
        assertEquals(listOf("PAID", "PAID"), listOf(9101, 9102).map { record("invoices", "invoice_id", it)["status"] })
        // Paying a draft with 301 as the first argument and payment method 761 fails with
        // REQUIRE_PAYMENT_METHOD, and the ids come back as strings in extraErrorInfo.
        val error = errorOf { repo.payDraftInvoice(301, 7001, 761, 0).await() }
        assertEquals(ErrorType.REQUIRE_PAYMENT_METHOD to "Payment Method Required", error.errorType to error.title)
        assertEquals("0" to "301", error.extraErrorInfo!!["member_id"] to error.extraErrorInfo!!["team_id"])
    }

    @Test
    fun missingSessionAndUnknownInvoiceAreReported() {
        // Only the venue is set and no login happens, so the card request is answered with
        // UNAUTHORIZED.
        component.venueManager().venueId = VENUE_ID
        val unauthorized = errorOf { component.paymentRepository().getCard(0, 7001).await() }
        assertEquals(listOf(ErrorType.UNAUTHORIZED, "Session Expired", "A valid access_token is required."), listOf(unauthorized.errorType, unauthorized.title, unauthorized.message))
        login()
        val missing = errorOf { component.paymentRepository().getInvoiceDetail(9999).await() }
        assertEquals(ErrorType.GENERIC to "Invoice 9999 was not found.", missing.errorType to missing.message)
    }
}
