package prilatia.net.optixapp.features.teams.model

import com.google.gson.annotations.SerializedName

/**
 * A member skill; count is how many members list it.
 */
data class Skill(
    @SerializedName("skill") val skill: String = "",
    @SerializedName("count") val count: Int = 0
)
