/*
 * Thin wrapper over Timber for location and presence logging; each level method passes its message
 * and arguments straight through.
 */
package prilatia.net.optixapp.geolocation.utils

import timber.log.Timber

/**
 * Log of the location and presence reporting, under its own tag. Arguments, when given, fill the
 * message's format placeholders.
 */
object LocationsLog {
    private const val TAG = "Locations"

    @JvmStatic
    fun d(message: String, vararg args: Any?) {
        // Timber.tag applies only to the next log call, so it is set again on every call.
        Timber.tag(TAG).d(message, *args)
    }

    @JvmStatic
    fun i(message: String, vararg args: Any?) {
        Timber.tag(TAG).i(message, *args)
    }

    @JvmStatic
    fun w(message: String, vararg args: Any?) {
        Timber.tag(TAG).w(message, *args)
    }

    @JvmStatic
    fun e(message: String, vararg args: Any?) {
        Timber.tag(TAG).e(message, *args)
    }
}
