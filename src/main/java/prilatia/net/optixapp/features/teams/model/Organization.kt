package prilatia.net.optixapp.features.teams.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A team (organization) of a venue. The flags come as strings, "1" for yes: membershipStatus is
 * the member's membership of the team, admin whether the member administers it.
 */
data class Organization(
    @SerializedName("organization_id") val organizationId: Int = -1,
    @SerializedName("name") val name: String = "",
    @SerializedName("image") val image: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("membership_status") val membershipStatus: String = "0",
    @SerializedName("admin") val admin: String = "0",
    @SerializedName("payment_method_exempt") val paymentMethodExempt: String = "0"
) : Serializable
