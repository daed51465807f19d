/*
 * Gives optional access to Crashlytics and records the last tracked event name on it; every call
 * is skipped when Crashlytics is unavailable.
 */
package prilatia.net.optixapp.logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

class OptixFirebase {
    companion object {

        /**
         * Null when Firebase has not been initialised.
         */
        val crashlytics: FirebaseCrashlytics? by lazy {
            // Resolved once, on first use; a null from that first try stays for the life of the
            // process.
            try {
                FirebaseCrashlytics.getInstance()
            } catch (e: IllegalStateException) {
                null
            }
        }

        /**
         * The last tracked event is kept as a Crashlytics key, so a crash report shows what the
         * member did last.
         */
        @JvmStatic
        fun trackEvent(name: String) {
            crashlytics?.setCustomKey("last_event", name)
        }
    }
}
