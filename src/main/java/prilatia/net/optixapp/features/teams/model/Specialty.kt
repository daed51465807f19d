package prilatia.net.optixapp.features.teams.model

import com.google.gson.annotations.SerializedName

/**
 * A team specialty; count is how many teams list it.
 */
data class Specialty(
    @SerializedName("specialty") val specialty: String = "",
    @SerializedName("count") val count: Int = 0
)
