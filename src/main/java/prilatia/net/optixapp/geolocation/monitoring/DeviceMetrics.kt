/*
 * Gives the device an identifier for presence reports and decides whether a Wi-Fi name is usable.
 * When there is no ANDROID_ID, the identifier falls back to a random UUID stored in shared
 * preferences, so it stays the same across calls and app restarts.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.content.Context
import android.provider.Settings

import java.util.UUID

object DeviceMetrics {
    private const val PREFS_NAME = "prilatia.net.optixapp.violaworkspace"
    private const val DEVICE_ID_KEY = "device_id"
    private const val UNKNOWN_SSID = "<unknown ssid>"

    /**
     * The system's ANDROID_ID; without one, an id generated once and kept in the app's preferences.
     */
    @JvmStatic
    fun getDeviceID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored id wins over a new one, so only the first call without an ANDROID_ID generates
        // it.
        prefs.getString(DEVICE_ID_KEY, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(DEVICE_ID_KEY, generated).apply()
        return generated
    }

    /**
     * Android reports "<unknown ssid>" when the network name cannot be read.
     */
    @JvmStatic
    fun isValidWifiNetwork(ssid: String?): Boolean =
        !ssid.isNullOrBlank() && !ssid.equals(UNKNOWN_SSID, ignoreCase = true)
}
