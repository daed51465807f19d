package prilatia.net.optixapp.features.payments.model

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.dataModels.PaymentMethod

/**
 * Gson-mapped summary of saved cards and the auto-pay flag, defaulting to an empty list and false
 * when built in code without arguments.
 */
data class PaymentMethodInfo(
    @SerializedName("cards") val cards: ArrayList<PaymentMethod> = arrayListOf(),
    @SerializedName("auto_pay_enabled") val autoPayEnabled: Boolean = false
)
