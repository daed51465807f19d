/*
 * Holds one payout gateway's ids and method names, and decides from its processor id whether a
 * payout method can be offered.
 */
package prilatia.net.optixapp.features.payments.model

data class PayoutGateway(val gatewayId: Int,
                         val gatewayVersion: Int,
                         private val processorId: Int,
                         val payoutMethods: List<String>) {

    /**
     * && binds tighter than ||, so processor id 1 gives true even with an empty list, id 2 needs
     * at least one method, and any other id gives false.
     */
    fun payoutMethodAvailable(): Boolean = isStripe() ||  isSpreedly() && payoutMethods.isNotEmpty()

    private fun isSpreedly() = processorId == PAYMENT_TYPE_SPREEDLY

    private fun isStripe() = processorId == PAYMENT_TYPE_STRIPE

    companion object {
        const val NO_PAYMENT_TYPE = 0
        const val PAYMENT_TYPE_STRIPE = 1
        const val PAYMENT_TYPE_SPREEDLY = 2
    }
}
