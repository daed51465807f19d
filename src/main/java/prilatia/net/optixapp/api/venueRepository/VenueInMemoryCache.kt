/*
 * Holds the same VenueLocalDataStore data as fields of this instance, so all of it is lost when
 * the process ends. Keys are computed per call from the current venue id and selected location.
 * Reads use Flowable.defer, so each subscription sees the values at that moment. Concurrent maps
 * and a volatile venue field make a save on one thread visible to reads on another.
 */
package prilatia.net.optixapp.api.venueRepository

import io.reactivex.rxjava3.core.Flowable
import java.util.concurrent.ConcurrentHashMap
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.bookings.model.FilterSettings
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * Venue data held for the life of the process, keyed like VenueDiskCache.
 */
class VenueInMemoryCache(private val app: PrilatiaApplication) : VenueLocalDataStore {

    /**
     * Only one venue is held. Saving another replaces it, and venue emits it only while its id
     * matches the current venue id.
     */
    @Volatile
    private var cachedVenue: Venue? = null
    private val locations = ConcurrentHashMap<Int, List<VenueLocation>>()
    private val filters = ConcurrentHashMap<String, FilterSettings>()

    private val venueId: Int
        get() = PrilatiaApplication.appComponent(app).venueManager().venueId

    override val selectedLocationId: Flowable<Int>
        get() = Flowable.defer {
            val locationId = PersistenceUtil.getSelectedVenueLocationId(app)
            if (locationId > 0) Flowable.just(locationId) else Flowable.empty()
        }

    override val venue: Flowable<Venue>
        get() = Flowable.defer {
            // Read once into a local, so the null check, the id check and the emission all use the
            // same object even if saveVenue runs in between.
            val venue = cachedVenue
            if (venue != null && venue.venueId == venueId) Flowable.just(venue) else Flowable.empty()
        }

    override fun saveVenue(venue: Venue) {
        cachedVenue = venue
    }

    override val venueLocations: Flowable<List<VenueLocation>>
        get() = Flowable.defer {
            val cached = locations[venueId]
            if (cached != null) Flowable.just(cached) else Flowable.empty()
        }

    override fun saveVenueLocations(locations: List<VenueLocation>) {
        // this. is needed because the parameter named locations shadows the field.
        this.locations[venueId] = locations
    }

    override fun getResourceFilters(resourceTypeId: String): Flowable<FilterSettings> =
        Flowable.defer {
            val cached = filters[filtersKey(resourceTypeId)]
            if (cached != null) Flowable.just(cached) else Flowable.empty()
        }

    override fun saveResourceFilters(filters: FilterSettings, resourceTypeId: String) {
        this.filters[filtersKey(resourceTypeId)] = filters
    }

    /**
     * Example: venue 12, location 3 and type "room" give "12_3_room". There is no prefix, since
     * this map holds only filters.
     */
    private fun filtersKey(resourceTypeId: String) =
        "${venueId}_${PersistenceUtil.getSelectedVenueLocationId(app)}_$resourceTypeId"
}
