/*
 * Gson model of custom profile properties. The options and stored values are nested Serializable
 * classes, so a whole property can be passed as one object.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A venue-defined custom profile property. Text properties have no options; select properties
 * list their options, and each stored value names one of them.
 */
class Property(
    @SerializedName("property_id") val propertyId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "text",
    @SerializedName("required") val isRequired: Boolean = false,
    @SerializedName("display_onboarding") private val showInOnboarding: Boolean = false,
    @SerializedName("options") val options: List<Option> = emptyList(),
    @SerializedName("values") var values: List<Value> = emptyList()
) : Serializable {

    /**
     * Exposes the private display_onboarding flag as a method.
     */
    fun displayOnboarding(): Boolean = showInOnboarding

    /**
     * The ids of the options whose value equals one of the given (trimmed) values, in the order
     * of the values. Values with no matching option, such as free text, give no id.
     */
    fun getOptionIds(values: ArrayList<String>): ArrayList<Int> {
        val ids = arrayListOf<Int>()
        values.forEach { value ->
            options.firstOrNull { it.value.trim() == value.trim() }?.let { ids.add(it.optionId) }
        }
        return ids
    }

    data class Option(
        @SerializedName("option_id") val optionId: Int = 0,
        @SerializedName("value") val value: String = ""
    ) : Serializable

    /**
     * optionId stays null when the value is not one of the options.
     */
    data class Value(
        @SerializedName("value") val value: String = "",
        @SerializedName("option_id") val optionId: Int? = null
    ) : Serializable
}
