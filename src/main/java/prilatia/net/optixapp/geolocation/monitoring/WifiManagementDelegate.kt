/*
 * Decides whether the connected Wi-Fi belongs to the venue by checking it against the SSIDs saved
 * through PersistenceUtil, and emits one Boolean.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.content.Context

import io.reactivex.rxjava3.core.Flowable

import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.PersistenceUtil

class WifiManagementDelegate(val context: Context) {

    private fun getWifiList(context: Context): Flowable<Set<String>> {
        return Flowable.just(PersistenceUtil.getWifiSSIDList(context))
    }

    fun isConnectedToVenueWifi(context: Context, connectedWifi: String): Flowable<Boolean> {
        return getWifiList(context).flatMap { wifiList ->
            LocationsLog.i("Device has connected to Wifi: " + connectedWifi)
            LocationsLog.d("List of wifi: " + wifiList.toString())

            var connectedToVenueWifi = false
            for (savedWifi in wifiList) {
                // This is a substring match, so a saved "Cafe" matches a connected "Cafe-Guest";
                // an empty saved list yields false.
                if (connectedWifi.contains(savedWifi)) {
                    connectedToVenueWifi = true
                    break
                }
            }
            Flowable.just(connectedToVenueWifi)
        }
    }
}
