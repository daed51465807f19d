/*
 * An event value holding one location id; equal ids compare equal as data.
 */
package prilatia.net.optixapp.venue.venueLocation

data class VenueLocationChangedEvent(val locationId: Int)
