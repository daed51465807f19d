/*
 * Pairs a venue, which may be absent, with its locations.
 */
package prilatia.net.optixapp.venue

import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

data class VenueInfo(val venue: Venue?, val locations: List<VenueLocation>)
