/*
 * Venue row shown by VenueSelectorActivity. It is filled either by Gson from the venue list
 * responses or from a Venue and its locations.
 */
package prilatia.net.optixapp.features.login.model

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * A venue in a venue list (venues/, members/memberships/). membership is the user's membership of
 * the venue and is only sent by members/memberships/.
 */
class VenueListItem() {
    /**
     * Stays -1 if the JSON lacks it. A tap passes this id to openNextActivity.
     */
    @SerializedName("venue_id")
    var venueId: Int = -1

    @SerializedName("name")
    var name: String = ""

    @SerializedName("logo")
    var logo: String? = null

    @SerializedName("status")
    var status: Int = 0

    @SerializedName("locations")
    var locations: List<VenueLocation> = emptyList()

    @SerializedName("membership")
    var membership: Membership? = null

    /**
     * Takes status from the venue's membership and leaves membership null, so items built here
     * carry no member id.
     */
    constructor(venue: Venue, locations: List<VenueLocation>) : this() {
        venueId = venue.venueId
        name = venue.name
        logo = venue.logoUrl
        status = venue.membership.status
        this.locations = locations
    }

    data class Membership(
        @SerializedName("member_id") val memberId: Int = -1,
        @SerializedName("member_status") val memberStatus: Int = Member.MemberStatus.UNKNOWN_MEMBER.rawValue()
    )
}
