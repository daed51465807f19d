package prilatia.net.optixapp.features.payments.model

import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.features.teams.model.Organization

/**
 * Pairs a team's organization with its saved cards and whether auto-pay is on for it.
 */
data class TeamPaymentMethod(
    val team: Organization,
    val cards: ArrayList<PaymentMethod>,
    val autoPayEnabled: Boolean
)
