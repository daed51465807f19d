/*
 * Writes the venue's speciality settings into the shared preferences file from two sources: the
 * membership's on/off flag and the profile options' list.
 */
package prilatia.net.optixapp.features

import android.content.Context
import android.content.SharedPreferences

import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Venue

/**
 * Whether the venue uses member specialities, and the specialities its profile fields offer.
 */
class Specialities private constructor(private val prefs: SharedPreferences) {

    fun writeSpecialities(membership: Venue.Membership) {
        // A membership sent without specialities_enabled was parsed as false, so false is stored.
        prefs.edit().putBoolean(KEY_ENABLED, membership.specialitiesEnabled).apply()
    }

    fun writeSpecialities(profileOptions: ProfileOptions) {
        // toSet drops duplicates and order, and the whole stored set is replaced.
        prefs.edit().putStringSet(KEY_OPTIONS, profileOptions.specialities.toSet()).apply()
    }

    companion object {
        private const val KEY_ENABLED = "venue_specialities_enabled"
        private const val KEY_OPTIONS = "venue_specialities"

        @JvmStatic
        fun with(context: Context): Specialities =
            Specialities(context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE))
    }
}
