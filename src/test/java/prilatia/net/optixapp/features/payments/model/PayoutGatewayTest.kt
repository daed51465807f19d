/*
 * Builds one PayoutGateway for each payment type with the same other arguments. Stripe allows a
 * payout with or without methods, Spreedly only with a non-empty method list, and no type never
 * does.
 */
package prilatia.net.optixapp.features.payments.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PayoutGatewayTest {

    @Test
    fun `Stripe pays out always, Spreedly only with a payout method, no processor never`() {
        fun available(methods: List<String>) = with(PayoutGateway) { listOf(PAYMENT_TYPE_STRIPE, PAYMENT_TYPE_SPREEDLY, NO_PAYMENT_TYPE) }
            .map { PayoutGateway(2, 1, it, methods).payoutMethodAvailable() }
        assertEquals(listOf(true, true, false), available(listOf("card")))
        assertEquals(listOf(true, false, false), available(emptyList()))
    }
}
