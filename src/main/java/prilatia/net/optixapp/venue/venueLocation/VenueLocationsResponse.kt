package prilatia.net.optixapp.venue.venueLocation

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * The body of locations/: {"response": [location, ...]}.
 */
class VenueLocationsResponse(
    @SerializedName("response") val venueLocations: List<VenueLocation> = emptyList()
)
