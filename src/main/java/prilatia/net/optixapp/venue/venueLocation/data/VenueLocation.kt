/*
 * The same fields are filled in two ways: by Gson through the SerializedName keys, or by the
 * JSONObject constructor, which reads the same keys by hand and uses -1, an empty string, 0.0 and
 * empty lists for whatever is missing. The companion keeps the whole list as Gson JSON in the
 * shared venue preferences and later finds the selected entry by locationId, so saveLocations must
 * run before getSelectedVenueLocation can return anything.
 */
package prilatia.net.optixapp.venue.venueLocation.data

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONObject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * A location of a venue, as sent by locations/ and locations/get/{id}/ (Gson) and inside
 * networks/venue/ (JSONObject).
 */
class VenueLocation() {
    /**
     * JvmField exposes this to Java as a plain field; -1 marks a location without an id.
     */
    @JvmField
    @SerializedName("location_id")
    var locationId: Int = -1

    @SerializedName("venue_id")
    var venueId: Int = -1

    @SerializedName("name")
    var name: String = ""

    @SerializedName("address")
    var address: String? = null

    @SerializedName("timezone")
    var timezone: String? = null

    @SerializedName("image")
    var image: String? = null

    /**
     * Distance from the coordinates a venue search was made with; 0 when none were given.
     */
    @SerializedName("distance")
    var distance: Double = 0.0

    @SerializedName("hours")
    var hours: List<Hours> = emptyList()

    @SerializedName("host")
    var host: Host = Host()

    @JvmField
    @SerializedName("wifi_presence")
    var wifiPresence: WifiPresence? = null

    /**
     * Missing keys keep the same defaults Gson would; for example, {"location_id": 7} gives id 7,
     * venueId -1, an empty name and no hours.
     */
    constructor(json: JSONObject) : this() {
        locationId = json.optInt("location_id", -1)
        venueId = json.optInt("venue_id", -1)
        name = json.optString("name", "")
        // JSON null and an empty string both become null here.
        address = json.stringOrNull("address")
        timezone = json.stringOrNull("timezone")
        image = json.stringOrNull("image")
        distance = json.optDouble("distance", 0.0)
        // Entries that are not objects are dropped by objects(); each day keeps empty strings for
        // fields it lacks.
        hours = json.optJSONArray("hours").objects().map {
            Hours(it.optString("day", ""), it.optString("open", ""), it.optString("close", ""))
        }
        // Without a host object, the default Host with userId -1 stays.
        json.optJSONObject("host")?.let {
            host = Host(it.optInt("user_id", -1), it.optString("name", ""), it.optString("surname", ""), it.stringOrNull("round_image"))
        }
        // A missing wifi_presence leaves null; one present without ssids gives an empty list.
        wifiPresence = json.optJSONObject("wifi_presence")?.let { wifi ->
            val ssids = wifi.optJSONArray("ssids")
            WifiPresence(if (ssids == null) emptyList() else (0 until ssids.length()).map { ssids.optString(it) })
        }
    }

    /**
     * Days and times stay as the server's strings and are not parsed.
     */
    data class Hours(
        @SerializedName("day") val day: String = "",
        @SerializedName("open") val open: String = "",
        @SerializedName("close") val close: String = ""
    )

    /**
     * The venue team member members contact about this location.
     */
    data class Host(
        @SerializedName("user_id") val userId: Int = -1,
        @SerializedName("name") val name: String = "",
        @SerializedName("surname") val surname: String = "",
        @SerializedName("round_image") val roundImage: String? = null
    )

    /**
     * The Wi-Fi networks (SSIDs) whose presence means the member is at this location.
     */
    data class WifiPresence(@SerializedName("ssids") val wifiList: List<String> = emptyList())

    companion object {
        private const val KEY_LOCATIONS = "venue_locations"

        /**
         * This is the same file VenueManager uses, so the saved list sits beside the venue id.
         */
        private fun prefs(context: Context) =
            context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)

        /**
         * Keeps the venue's locations, so the selected one can be read without a repository.
         */
        @JvmStatic
        fun saveLocations(context: Context, locations: List<VenueLocation>) {
            // Each call replaces the whole saved list; saving an empty list stores [], and then no
            // id will match.
            val json = PrilatiaApplication.appComponent(context).gson().toJson(locations)
            prefs(context).edit().putString(KEY_LOCATIONS, json).apply()
        }

        /**
         * The saved location whose id is the selected one, or null when none matches.
         */
        @JvmStatic
        fun getSelectedVenueLocation(context: Context): VenueLocation? {
            // Every call parses the whole list again; with no list saved yet, it returns null.
            val json = prefs(context).getString(KEY_LOCATIONS, null) ?: return null
            val selectedId = PersistenceUtil.getSelectedVenueLocationId(context)
            val type = object : TypeToken<List<VenueLocation>>() {}.type
            val locations: List<VenueLocation> = PrilatiaApplication.appComponent(context).gson().fromJson(json, type)
            // Example: with saved ids 3 and 5 and selected id 5, the second entry is returned;
            // selected id 9 gives null.
            return locations.firstOrNull { it.locationId == selectedId }
        }
    }
}

/**
 * A missing key, JSON null and "" all give null.
 */
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * A missing array gives an empty list instead of failing.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
