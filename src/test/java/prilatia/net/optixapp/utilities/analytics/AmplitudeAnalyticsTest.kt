/*
 * Checks what AmplitudeAnalytics.trackError hands to the Amplitude SDK. A middleware on the shared
 * Amplitude instance copies the properties of each generic error event into a queue, then passes
 * the event on. The test compares the keys sent for a fully filled ErrorInfo with those sent for a
 * bare one.
 */
package prilatia.net.optixapp.utilities.analytics

import com.amplitude.api.Amplitude
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

@RunWith(RobolectricTestRunner::class)
class AmplitudeAnalyticsTest {

    @Test
    fun `an error is sent with its fields over the request's, and only the details it has`() {
        val app = RuntimeEnvironment.getApplication()
        // A blocking queue lets the test wait for the event whatever thread the SDK runs
        // middleware on; poll gives up after ten seconds, and the !! then fails the test.
        val sent = LinkedBlockingQueue<JSONObject>()
        Amplitude.getInstance().addEventMiddleware { payload, next ->
            if (payload.event.optString("event_type") == LogEvents.GENERIC_ERROR_LOG.type) sent.add(payload.event.getJSONObject("event_properties"))
            // Passing the payload on keeps the middleware chain going; without it the SDK would
            // drop the event.
            next.run(payload)
        }
        fun track(info: ErrorInfo, className: String? = null): Map<String, Any> {
            AmplitudeAnalytics.trackError(app, LogEvents.GENERIC_ERROR_LOG, info, className)
            val params = sent.poll(10, SECONDS)!!
            return params.keys().asSequence().associateWith { params.get(it) }
        }
        val full = track(ErrorInfo(ErrorOrigin.API, "Title", "Message", errorType = ErrorType.SERVER, errorCode = "500",
            technicalError = "HTTP 500", response = "{}", cause = IOException("reset")).apply {
            requestParameters = mapOf("page" to 2, "code" to "old")
            requestUrl = "invoices"
        }, "InvoiceActivity")
        // The ErrorInfo's errorCode "500" wins over the request's "code" of "old", while
        // request-only entries such as page are still sent.
        assertEquals("500" to 2, full["code"] to full["page"])
        assertEquals(setOf("VenueId", "OriginalVenueId", "page", "code", "title", "message", "errorOrigin", "defaultTitle", "defaultMessage",
            "requestUrl", "className", "technicalError", "response", "cause", "stackTrace"), full.keys)
        // Only the venue ids, title, message and origin remain: fields the ErrorInfo lacks,
        // including the className left null, are not sent.
        val bare = track(ErrorInfo(ErrorOrigin.NETWORK, null, null, errorType = ErrorType.NETWORK))
        assertEquals(setOf("VenueId", "OriginalVenueId", "title", "message", "errorOrigin"), bare.keys)
    }
}
