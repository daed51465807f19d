/*
 * On each start, triggers ReportingService and waits on RxBus for its REPORTS_DONE event. It then
 * decides, from the server's presence and the connected Wi-Fi, whether the device is at the venue,
 * and sets the ringer to match. The earlier ringer mode lives in shared preferences, so it
 * survives the service stopping between starts. Each start stops the service by its own start id
 * once its work ends, whether the check succeeds or fails.
 */
package prilatia.net.optixapp.geolocation.geofence

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.IBinder

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.geolocation.monitoring.WifiManagementDelegate
import prilatia.net.optixapp.geolocation.service.ReportingService
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus

/**
 * Runs the location side of presence: each start has the presence reported once and, while the
 * member allows silent mode and the app may change Do Not Disturb, silences the ringer at the
 * venue and gives back the earlier ringer mode away from it.
 */
class GPSService : Service() {
    /**
     * Holds each start's presence check; onDestroy clears it, so a check still pending ends with
     * the service.
     */
    private val disposable = CompositeDisposable()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Silencing the ringer needs Do Not Disturb policy access, so without that access, or
        // without the member's permission, only the report runs.
        if (!PersistenceUtil.getSilentModePermission(this) || !notificationManager.isNotificationPolicyAccessGranted) {
            ReportingService.start(this)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The presence is asked for once this start's report has reached the server.
        disposable.add(RxBus.instance().observe().filter { it == ReportingService.REPORTS_DONE }.firstOrError()
            .flatMap { isAtVenue() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ atVenue ->
                applyRingerMode(atVenue)
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping start keeps it alive for its own check.
                stopSelf(startId)
            }, {
                LocationsLog.e("Presence check failed: %s", it)
                stopSelf(startId)
            }))
        // Started only after the subscription above exists, so a REPORTS_DONE posted by this start
        // is not sent before anything listens.
        ReportingService.start(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun isAtVenue(): Single<Boolean> =
        PrilatiaApplication.appComponent(this).presenceApi().presence()
            .firstOrError()
            .flatMap { presence ->
                val ssid = connectedWifi()
                // The server's answer stands when it says present or when no readable Wi-Fi is
                // connected. For example, present false while on a network named Office asks
                // WifiManagementDelegate whether Office is the venue's Wi-Fi.
                if (presence.present || ssid == null) {
                    Single.just(presence.present)
                } else {
                    WifiManagementDelegate(this).isConnectedToVenueWifi(this, ssid).firstOrError()
                }
            }

    @Suppress("DEPRECATION")
    private fun connectedWifi(): String? {
        // The system gives the SSID in quotes, which are stripped first; blank names and the
        // unknown-network placeholder give null.
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val ssid = manager?.connectionInfo?.ssid?.removeSurrounding("\"")
        return ssid?.takeIf { DeviceMetrics.isValidWifiNetwork(it) }
    }

    /**
     * The mode the ringer had before it was silenced is kept until it is given back, so a mode the
     * member chose while away is never overwritten.
     */
    private fun applyRingerMode(atVenue: Boolean) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The same preferences file that DeviceMetrics uses. Whether the key is present, not its
        // value, marks that this service has the ringer silenced.
        val prefs = getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
        val silenced = prefs.contains(RINGER_MODE_BEFORE_SILENT)
        // For example, at the venue with the ringer on vibrate, vibrate is saved and the ringer
        // silenced. Later, away from the venue, vibrate is restored and the key removed. Every
        // other combination changes nothing.
        if (atVenue && !silenced) {
            prefs.edit().putInt(RINGER_MODE_BEFORE_SILENT, audioManager.ringerMode).apply()
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        } else if (!atVenue && silenced) {
            audioManager.ringerMode = prefs.getInt(RINGER_MODE_BEFORE_SILENT, AudioManager.RINGER_MODE_NORMAL)
            prefs.edit().remove(RINGER_MODE_BEFORE_SILENT).apply()
        }
    }

    companion object {
        private const val RINGER_MODE_BEFORE_SILENT = "ringer_mode_before_silent"

        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, GPSService::class.java))
        }
    }
}
