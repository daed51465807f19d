/*
 * Stores the selected venue's enabled features as one prefixed string set and answers lookups
 * against it.
 */
package prilatia.net.optixapp.features

import android.content.Context
import android.content.SharedPreferences

import prilatia.net.optixapp.dataModels.Venue

/**
 * The app features the selected venue enables, kept in the shared preferences file under keys
 * such as "feature.feed".
 */
class Features private constructor(private val prefs: SharedPreferences) {

    /**
     * Replaces the stored features with those of the given membership.
     */
    fun writeFeatures(membership: Venue.Membership) {
        // putStringSet overwrites the whole set, so ["feed"] becomes {"feature.feed"} and features
        // no longer sent disappear.
        prefs.edit()
            .putStringSet(KEY_FEATURES, membership.features.map { "feature.$it" }.toSet())
            .apply()
    }

    /**
     * Callers pass the prefixed key; with nothing stored the answer is false.
     */
    fun hasFeature(key: String): Boolean = prefs.getStringSet(KEY_FEATURES, emptySet())?.contains(key) == true

    companion object {
        private const val KEY_FEATURES = "venue_features"

        @JvmStatic
        fun with(context: Context): Features =
            Features(context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE))
    }
}
