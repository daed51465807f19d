/*
 * The contract shared by VenueDiskCache and VenueInMemoryCache. Readers return cold Flowables that
 * emit at most one value; save methods return nothing and take effect at once. A save is therefore
 * seen by the next subscription to the matching reader.
 */
package prilatia.net.optixapp.api.venueRepository

import io.reactivex.rxjava3.core.Flowable
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.bookings.model.FilterSettings
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * A cache VenueRepository reads before asking the API. Every stream completes without emitting
 * when the store holds nothing, so the next source in a concat is tried.
 */
interface VenueLocalDataStore {
    val selectedLocationId: Flowable<Int>

    val venue: Flowable<Venue>

    fun saveVenue(venue: Venue)

    val venueLocations: Flowable<List<VenueLocation>>

    fun saveVenueLocations(locations: List<VenueLocation>)

    /**
     * The key combines resourceTypeId with the current venue and the selected location, so the
     * same id can give different filters at different locations.
     */
    fun getResourceFilters(resourceTypeId: String): Flowable<FilterSettings>

    fun saveResourceFilters(filters: FilterSettings, resourceTypeId: String)
}
