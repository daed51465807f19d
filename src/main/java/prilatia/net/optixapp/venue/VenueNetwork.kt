/*
 * A named network that groups several venues with their locations.
 */
package prilatia.net.optixapp.venue

data class VenueNetwork(val name: String, val venueInfos: List<VenueInfo>)
