/*
 * Records the membership's features version number in the shared preferences file under a single
 * key.
 */
package prilatia.net.optixapp.features

import android.content.Context
import android.content.SharedPreferences

import prilatia.net.optixapp.dataModels.Venue

class FeaturesVersion private constructor(private val prefs: SharedPreferences) {

    fun writeFeaturesVersion(membership: Venue.Membership) {
        // Overwrites the stored value on each call; a membership sent without features_version
        // writes 0.
        prefs.edit().putInt(KEY_FEATURES_VERSION, membership.featuresVersion).apply()
    }

    companion object {
        private const val KEY_FEATURES_VERSION = "venue_features_version"

        @JvmStatic
        fun with(context: Context): FeaturesVersion =
            FeaturesVersion(context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE))
    }
}
