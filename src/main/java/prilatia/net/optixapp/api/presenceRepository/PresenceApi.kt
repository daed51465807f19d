/*
 * Sends this device's presence measurements to the server, and asks the server where the device
 * is, as Rx streams over a Retrofit interface. report turns a Measurements into form fields
 * through getReportParams, posts them with the stored access token, and emits whether the HTTP
 * response was successful. presence queries the current venue and emits the Presence payload from
 * the response. On failure, both rethrow through ErrorHandling.parseError with the request values
 * and the endpoint path as context.
 */
package prilatia.net.optixapp.api.presenceRepository

import android.content.Context

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.geolocation.model.Presence
import prilatia.net.optixapp.geolocation.model.PresenceResponse
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.filterNonNulls
import prilatia.net.optixapp.venue.VenueManager

class PresenceApi(context: Context, retrofit: Retrofit, private val venueManager: VenueManager) {

    /**
     * Keeps the application context, so an Activity passed in is not held by this object.
     */
    private val context: Context = context.applicationContext
    private val api: Api = retrofit.create(Api::class.java)
    /**
     * Read once at construction, so every report from this instance sends the same device id.
     */
    private val deviceId: String = DeviceMetrics.getDeviceID(context)

    fun report(measurements: Measurements): Single<Boolean> {
        LocationsLog.i("Reporting presence to the server - %s", measurements.toString())
        // A non-2xx response is not an error here: it emits false through isSuccessful. Only
        // failures that reach the error path become a parsed error.
        return api.report(getToken(), getReportParams(measurements).filterNonNulls())
            .doOnSuccess { LocationsLog.i("Presence data successfully reported: %s", it.body().toString()) }
            .map { it.isSuccessful }
            .onErrorResumeNext { t: Throwable ->
                val context = HashMap<String, Any>()
                // The parameters are rebuilt from measurements, not captured. Only non-null keys
                // and values are copied into the error context, because that map is typed
                // HashMap<String, Any>.
                val params = getReportParams(measurements).filterNonNulls()
                for (key in params.keys) {
                    val value = params[key]
                    if (key != null && value != null) {
                        context[key] = value
                    }
                }
                throw ErrorHandling.parseError(t, context, "presence/store/")
            }
    }

    fun presence(): Observable<Presence> {
        // The venue id is read when presence() is called, and read again if an error is handled.
        return api.presence(getToken(), venueManager.getVenueId())
            .map { it.response }
            .subscribeOn(Schedulers.newThread())
            .onErrorResumeNext { t: Throwable ->
                val context = hashMapOf<String, Any>("venue_id" to venueManager.getVenueId())
                throw ErrorHandling.parseError(t, context, "presence/whereami/")
            }
    }

    private fun getReportParams(measurements: Measurements): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["timestamp"] = measurements.createdAt
        params["venue_id"] = venueManager.getVenueId()
        params["device_id"] = deviceId
        params["push_notification_token"] = measurements.pushToken
        params["battery_level"] = measurements.batteryLevel
        // wifi_name is sent only when DeviceMetrics accepts the SSID. Otherwise the key is absent,
        // not present with a null value.
        if (DeviceMetrics.isValidWifiNetwork(measurements.wifiSSID)) {
            params["wifi_name"] = measurements.wifiSSID
        }
        val location = measurements.location
        // The four gps fields are added together or not at all.
        if (location != null) {
            params["gps_latitude"] = location.latitude
            params["gps_longitude"] = location.longitude
            params["gps_accuracy"] = location.accuracy
            params["gps_altitude"] = location.altitude
        }
        return params
    }

    private fun getToken(): String? {
        val sharedPreferences =
                context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
        return sharedPreferences.getString("auth_accessToken", "")
    }

    private interface Api {

        @GET("presence/whereami/")
        fun presence(@Header("access_token") accessToken: String?,
                     @Query("venue_id") venueId: Int): Observable<PresenceResponse>

        /**
         * A form-encoded POST, so each map entry becomes one form field.
         */
        @POST("presence/store/")
        @FormUrlEncoded
        fun report(@Header("access_token") accessToken: String?,
                   @FieldMap parameters: Map<String, @JvmSuppressWildcards Any?>): Single<Response<ResponseBody>>
    }
}
