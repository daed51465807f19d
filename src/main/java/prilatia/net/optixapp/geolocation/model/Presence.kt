package prilatia.net.optixapp.geolocation.model

import com.google.gson.annotations.SerializedName

/**
 * Where the server places the member at the venue: locationId is -1 and present false when at
 * none of its locations; updated is the Unix time (seconds) of the report it is based on.
 */
data class Presence(
    @SerializedName("location_id") val locationId: Int = -1,
    @SerializedName("present") val present: Boolean = false,
    @SerializedName("updated") val updated: Long = 0
)
