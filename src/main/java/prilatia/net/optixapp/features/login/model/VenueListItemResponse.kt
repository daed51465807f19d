package prilatia.net.optixapp.features.login.model

import com.google.gson.annotations.SerializedName

/**
 * The body of members/memberships/: {"response": [venue list item, ...]}.
 */
class VenueListItemResponse(
    @SerializedName("response") val venues: List<VenueListItem> = emptyList()
)
