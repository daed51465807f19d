/*
 * Persists venue details into the same private preferences file that APIAuthService uses for the
 * logged-in user, and reads back the required profile fields. Instances come only from
 * with(Context), which opens that file. Each write uses one editor and applies it asynchronously.
 */
package prilatia.net.optixapp

import android.content.Context
import android.content.SharedPreferences

import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

class VenueSettings private constructor(private val prefs: SharedPreferences) {

    fun writeSettings(venue: Venue) {
        prefs.edit()
            .putString(KEY_NAME, venue.name)
            .putString(KEY_CURRENCY_SYMBOL, venue.currencySymbol)
            .putStringSet(KEY_REQUIRED_PROFILE_FIELDS, venue.membership?.requiredProfileFields.orEmpty().toSet())
            .apply()
    }

    /**
     * Stored per location id, e.g. "location_timezone_7" -> "Pacific/Auckland". Locations without
     * a timezone leave any earlier value in place.
     */
    fun writeLocationTimezones(locations: List<VenueLocation>) {
        // One editor for all locations, so every timezone lands in a single apply.
        val editor = prefs.edit()
        locations.forEach { location ->
            location.timezone?.let { editor.putString(KEY_LOCATION_TIMEZONE_PREFIX + location.locationId, it) }
        }
        editor.apply()
    }

    /**
     * The member profile fields the venue requires (see UserDetail.PUBLIC_FIELDS and
     * PRIVATE_FIELDS); empty until a venue has been loaded.
     */
    fun requiredProfileFields(): Set<String> = prefs.getStringSet(KEY_REQUIRED_PROFILE_FIELDS, emptySet()) ?: emptySet()

    companion object {
        private const val KEY_NAME = "venue_name"
        private const val KEY_CURRENCY_SYMBOL = "venue_currency_symbol"
        private const val KEY_REQUIRED_PROFILE_FIELDS = "venue_required_profile_fields"
        private const val KEY_LOCATION_TIMEZONE_PREFIX = "location_timezone_"

        @JvmStatic
        fun with(context: Context): VenueSettings =
            VenueSettings(context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE))
    }
}
