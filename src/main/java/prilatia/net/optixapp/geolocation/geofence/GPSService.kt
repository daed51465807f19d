package prilatia.net.optixapp.geolocation.geofence

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import prilatia.net.optixapp.geolocation.service.ReportingService

/**
 * Runs the location side of presence: each start has the presence reported once.
 */
class GPSService : Service() {

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ReportingService.start(this)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, GPSService::class.java))
        }
    }
}
