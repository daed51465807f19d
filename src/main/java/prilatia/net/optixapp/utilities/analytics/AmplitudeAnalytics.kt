/*
 * Sends app events to Amplitude and records each event name with OptixFirebase. Every public entry
 * point ends in the name-based trackEvent, which sets the user and device identity, adds venue
 * fields and merges the caller's parameters into one JSON payload. trackError first flattens an
 * ErrorInfo into such a parameter map. initialize sets up the shared default Amplitude instance
 * that the other calls fetch through Amplitude.getInstance().
 */
package prilatia.net.optixapp.utilities.analytics

import android.content.Context

import com.amplitude.api.Amplitude

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.logging.OptixFirebase
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

/**
 * Sends tracked events to Amplitude and Firebase.
 */
class AmplitudeAnalytics {
    companion object {

        @JvmStatic
        fun initialize(context: Context) {
            Amplitude.getInstance().initialize(context, "AMPLITUDE_API_KEY_PLACEHOLDER")
        }

        @JvmStatic
        fun trackActivityResumeEvent(context: Context, activityName: String) {
            // The activity name itself is the event name, and no extra properties are sent.
            trackEvent(context, activityName, null)
        }

        @JvmStatic
        fun trackEvent(context: Context, event: LogEvents) {
            trackEvent(context, event.type, null)
        }

        @JvmStatic
        fun trackError(context: Context, event: LogEvents, errorInfo: ErrorInfo, className: String? = null) {
            // Copies the request parameters so that adding error fields leaves errorInfo's own map
            // unchanged; a null or empty map gives a fresh empty one.
            val params: MutableMap<String, Any?> = if (errorInfo.requestParameters.orEmpty().isNotEmpty()) {
                HashMap(errorInfo.requestParameters!!)
            } else {
                HashMap()
            }
            // The error fields are put after the copy, so they replace any request parameter with
            // the same key.
            params["code"] = errorInfo.errorCode
            params["title"] = errorInfo.title
            params["message"] = errorInfo.message
            params["errorOrigin"] = errorInfo.origin.name
            // The default title and message are sent only when they differ from the shown ones, so
            // a customised error carries both texts.
            if (errorInfo.defaultTitle != errorInfo.title) {
                params["defaultTitle"] = errorInfo.defaultTitle
            }
            if (errorInfo.defaultMessage != errorInfo.message) {
                params["defaultMessage"] = errorInfo.defaultMessage
            }
            if (!errorInfo.requestUrl.isNullOrBlank()) {
                params["requestUrl"] = errorInfo.requestUrl
            }
            if (className != null) {
                params["className"] = className
            }
            if (!errorInfo.technicalError.isNullOrBlank()) {
                params["technicalError"] = errorInfo.technicalError
            }
            if (!errorInfo.technicalDetail.isNullOrBlank()) {
                params["technicalDetail"] = errorInfo.technicalDetail
            }
            if (!errorInfo.response.isNullOrBlank()) {
                params["response"] = errorInfo.response
            }
            // The cause and the stack trace are sent only when a cause exists; the trace comes
            // from errorInfo itself.
            if (errorInfo.cause != null) {
                params["cause"] = errorInfo.cause.toString()
                params["stackTrace"] = errorInfo.stackTraceToString()
            }
            trackEvent(context, event.type, params)
        }

        @JvmStatic
        fun trackEvent(context: Context, event: LogEvents, params: Map<String, Any?>?) {
            trackEvent(context, event.type, params)
        }

        @JvmStatic
        fun trackEvent(context: Context, name: String, params: Map<String, Any?>?) {
        val amplitude = Amplitude.getInstance()
        val userId = APIAuthService.getUserId(context)
        val deviceId = DeviceMetrics.getDeviceID(context)
        // With no current venue, VenueId is sent as an empty string.
        val venueId = if (APIVenueService.venue != null) APIVenueService.venue!!.venueId else ""

        // A user id below zero means no known user, so the user id Amplitude already holds is left
        // unchanged.
        if (userId > -1) {
            amplitude.setUserId(userId.toString())
        }
        if (deviceId != null) {
            amplitude.setDeviceId(deviceId.toString())
        }

        val obj = JSONObject()
        try {
            obj.put("VenueId", venueId)
            obj.put("OriginalVenueId", 24773)
            if(params != null) {
                for (param in params.entries) {
                    obj.put(param.key, param.value)
                }
            }
            amplitude.logEvent(name, obj)
        } catch (ignored: JSONException) {
            amplitude.logEvent(name)
        }

        // Track events on firebase
        OptixFirebase.trackEvent(name)
        }
    }
}
