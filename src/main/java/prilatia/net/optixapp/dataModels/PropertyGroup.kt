package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A named group of custom properties. properties stays null when the JSON omits it, so callers
 * must handle null as well as an empty list.
 */
class PropertyGroup(
    @SerializedName("property_group_id") val propertyGroupId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("properties") var properties: ArrayList<Property>? = null
) : Serializable
