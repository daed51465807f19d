/*
 * Collects device and app identifiers once, at construction, from the given Context; later changes
 * are not picked up.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import android.os.Build

import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics

class DeviceInformation(context: Context) {
    val deviceId: String = DeviceMetrics.getDeviceID(context)

    val packageName: String = context.packageName

    val osVersion: String = Build.VERSION.RELEASE ?: ""

    /**
     * Any failed lookup, including a missing package, leaves the version empty rather than
     * throwing from the constructor.
     */
    private val appVersion: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * The version without build suffixes: "2.4.1-debug" and "2.4.1 (310)" both give "2.4.1".
     */
    fun trimmedAppVersion(): String = appVersion.substringBefore('-').substringBefore(' ').trim()
}
