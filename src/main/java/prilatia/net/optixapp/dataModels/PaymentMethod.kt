/*
 * Gson model of a stored card. It holds the brand, last four digits, expiry, holder and the JSON
 * "default" flag, and is Serializable so it can be put in a Bundle.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PaymentMethod(
    @SerializedName("payment_method_id") val paymentMethodId: Int = 0,
    @SerializedName("processor_id") val processorId: Int = 0,
    @SerializedName("brand") val brand: String = "",
    @SerializedName("last4") val last4: String = "",
    @SerializedName("exp_month") val expMonth: Int = 0,
    @SerializedName("exp_year") val expYear: Int = 0,
    @SerializedName("holder_name") val holderName: String = "",
    @SerializedName("default") val defaultCard: Boolean = false
) : Serializable
