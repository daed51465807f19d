package prilatia.net.optixapp.dataModels

import org.json.JSONArray
import org.json.JSONObject

import prilatia.net.optixapp.features.payments.model.PayoutGateway
import prilatia.net.optixapp.type.TaxMode

/**
 * A venue as sent by venues/get/{id} (and inside networks/venue/).
 */
class Venue(json: JSONObject) {
    val venueId: Int = json.optInt("venue_id", -1)
    val name: String = json.optString("name", "")
    val currencySymbol: String? = json.stringOrNull("currency_symbol")
    val logoUrl: String? = json.stringOrNull("logo")
    val membership: Membership = Membership(json.optJSONObject("membership") ?: JSONObject())
    val appConfig: AppConfig? = json.optJSONObject("app_config")?.let { AppConfig(it) }
    val payoutGateway: PayoutGateway = (json.optJSONObject("payout_gateway") ?: JSONObject()).let {
        PayoutGateway(
            it.optInt("gateway_id", 0),
            it.optInt("gateway_version", 0),
            it.optInt("processor_id", PayoutGateway.NO_PAYMENT_TYPE),
            it.optJSONArray("payout_methods").strings()
        )
    }
    val integrations: List<Integration> = json.optJSONArray("integrations").let { array ->
        if (array == null) emptyList()
        else (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { Integration(it) }
    }

    /**
     * The venue's membership settings: its status, tax mode, the app features it enables and the
     * member profile fields it requires.
     */
    class Membership(json: JSONObject) {
        val status: Int = json.optInt("status", 0)
        val taxMode: TaxMode = TaxMode.safeValueOf(json.optString("tax_mode", TaxMode.NONE.rawValue))

        /**
         * Names of the enabled features, e.g. "feed" for the key "feature.feed". The server sends
         * them as an object of flags: {"feed": true, "check_in": false}.
         */
        val features: List<String> = json.optJSONObject("features")?.let { flags ->
            flags.keys().asSequence().filter { flags.optBoolean(it, false) }.toList()
        } ?: emptyList()
        val featuresVersion: Int = json.optInt("features_version", 0)
        val specialitiesEnabled: Boolean = json.optBoolean("specialities_enabled", false)

        /**
         * Field names as in UserDetail.PUBLIC_FIELDS / PRIVATE_FIELDS.
         */
        val requiredProfileFields: List<String> = json.optJSONArray("required_profile_fields").strings()
    }

    class AppConfig(json: JSONObject) {
        private val network: Boolean = json.optBoolean("network", false)

        fun isNetwork(): Boolean = network
    }

    /**
     * A third-party system the venue is connected to: type is its kind (e.g. "door_access"), name
     * the provider.
     */
    class Integration(json: JSONObject) {
        val type: String = json.optString("type", "")
        val name: String? = json.stringOrNull("name")
    }
}

private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { i -> if (isNull(i)) null else optString(i) }
