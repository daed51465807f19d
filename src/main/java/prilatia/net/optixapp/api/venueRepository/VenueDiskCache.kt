/*
 * Implements VenueLocalDataStore over DiskCache. Keys are built at call time from the current
 * venue id in venueManager and the selected location id in PersistenceUtil. Reads are wrapped in
 * Flowable.defer, so the key and the disk lookup happen on each subscription rather than when the
 * property is read, and a missing value completes empty. Writes go to disk directly, without a
 * stream. A single venue entry is shared by all venues and filtered on read, while locations and
 * filters get per-venue keys.
 */
package prilatia.net.optixapp.api.venueRepository

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.localStores.DiskCache
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.bookings.model.FilterSettings
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * Venue data kept on disk across restarts. Locations and filters are stored per venue (and filters
 * per selected location), and the stored venue is only returned while it is the selected one.
 */
class VenueDiskCache(private val app: PrilatiaApplication, private val diskCache: DiskCache) : VenueLocalDataStore {

    /**
     * Read again on each use, so switching venue changes every derived key without clearing
     * anything on disk.
     */
    private val venueId: Int
        get() = PrilatiaApplication.appComponent(app).venueManager().venueId

    override val selectedLocationId: Flowable<Int>
        get() = Flowable.defer {
            val locationId = PersistenceUtil.getSelectedVenueLocationId(app)
            // An id of zero or less counts as no selection and completes empty.
            if (locationId > 0) Flowable.just(locationId) else Flowable.empty()
        }

    override val venue: Flowable<Venue>
        get() = Flowable.defer {
            val venue = diskCache.get<Venue>(VENUE_KEY, Venue::class.java)
            // A venue saved under another venue id stays on disk but is ignored until that venue
            // is current again or the entry is overwritten.
            if (venue != null && venue.venueId == venueId) Flowable.just(venue) else Flowable.empty()
        }

    override fun saveVenue(venue: Venue) {
        // One key serves every venue, so saving replaces whatever venue was stored before.
        diskCache.put(VENUE_KEY, venue)
    }

    override val venueLocations: Flowable<List<VenueLocation>>
        get() = Flowable.defer {
            // The TypeToken carries the element type, so the list is read back as VenueLocation
            // items rather than untyped maps.
            val locations = diskCache.get<List<VenueLocation>>(locationsKey(), object : TypeToken<List<VenueLocation>>() {}.type)
            if (locations != null) Flowable.just(locations) else Flowable.empty()
        }

    override fun saveVenueLocations(locations: List<VenueLocation>) {
        diskCache.put(locationsKey(), locations)
        VenueLocation.saveLocations(app, locations)
    }

    override fun getResourceFilters(resourceTypeId: String): Flowable<FilterSettings> =
        Flowable.defer {
            val filters = diskCache.get<FilterSettings>(filtersKey(resourceTypeId), FilterSettings::class.java)
            if (filters != null) Flowable.just(filters) else Flowable.empty()
        }

    override fun saveResourceFilters(filters: FilterSettings, resourceTypeId: String) {
        diskCache.put(filtersKey(resourceTypeId), filters)
    }

    private fun locationsKey() = "venue_locations_$venueId"

    private fun filtersKey(resourceTypeId: String) =
        "resource_filters_${venueId}_${PersistenceUtil.getSelectedVenueLocationId(app)}_$resourceTypeId"

    private companion object {
        const val VENUE_KEY = "venue"
    }
}
