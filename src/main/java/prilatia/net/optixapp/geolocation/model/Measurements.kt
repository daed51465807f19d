/*
 * Gathers one presence measurement from the device: the current time, the stored push token, the
 * battery level and the connected Wi-Fi name, together with a location the caller supplies. Each
 * reading is taken on its own and falls back to its own unknown value, so one failing reading does
 * not stop the others.
 */
package prilatia.net.optixapp.geolocation.model

import android.content.Context
import android.location.Location
import android.net.wifi.WifiManager
import android.os.BatteryManager

import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * What the device reports for presence at one moment. createdAt is a Unix time in seconds,
 * pushToken the stored push token ("" when there is none: each value is sent as a form field, and a
 * form field cannot be null), batteryLevel a percentage (-1 when unknown), wifiSSID the connected
 * network's name (null when unknown or not connected).
 */
data class Measurements(
    val createdAt: Long,
    val pushToken: String,
    val batteryLevel: Int,
    val wifiSSID: String?,
    val location: Location?
) {
    companion object {
        private const val UNKNOWN_SSID = "<unknown ssid>"

        /**
         * Never throws: a reading that fails is reported as unknown.
         */
        @JvmStatic
        fun create(context: Context, location: Optional<Location>): Measurements = Measurements(
            createdAt = System.currentTimeMillis() / 1000,
            pushToken = try {
                // A missing token and a failed read both become the empty string.
                PersistenceUtil.getFireBaseToken(context) ?: ""
            } catch (e: Exception) {
                ""
            },
            batteryLevel = batteryLevel(context),
            wifiSSID = wifiSSID(context),
            location = location.get()
        )

        private fun batteryLevel(context: Context): Int = try {
            val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            // Any value outside 0..100 is reported as -1, and so is a missing BatteryManager.
            manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 } ?: -1
        } catch (e: Exception) {
            -1
        }

        @Suppress("DEPRECATION")
        private fun wifiSSID(context: Context): String? = try {
            val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The surrounding quotes are stripped first. Blank names, and the placeholder Android
            // gives for an unreadable name, become null.
            manager?.connectionInfo?.ssid
                ?.removeSurrounding("\"")
                ?.takeIf { it.isNotBlank() && it != UNKNOWN_SSID }
        } catch (e: Exception) {
            null
        }
    }
}
