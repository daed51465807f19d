/*
 * Checks how ErrorHandling.parseError classifies failures from the two APIs. REST failures arrive
 * as Retrofit HttpExceptions built with raw bodies; GraphQL failures are raised by
 * ErrorInfoForGraphqlExtensions from a parsed Apollo response. Each case is reduced to its error
 * type and extra entries.
 */
package prilatia.net.optixapp.utilities.errorHandling

import com.apollographql.apollo3.api.parseJsonResponse
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prilatia.net.optixapp.GetMeQuery
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ErrorHandlingTest {

    @Test
    fun `a REST error takes its type from the body's code, or from HTTP 401 without one`() {
        // Response.error builds a failed Retrofit response from a status and a body, so no server
        // is needed.
        fun rest(status: Int, body: String) = ErrorHandling.parseError(HttpException(Response.error<Any>(status, body.toResponseBody())))
            .let { it.errorType to it.extraErrorInfo }
        // The empty body has no code, so the 401 status alone must give UNAUTHORIZED.
        assertEquals(ErrorType.UNAUTHORIZED to null, rest(401, ""))
        assertEquals(ErrorType.MEMBER_ALREADY_EXISTS to null, rest(409, """{"error":{"code":"MEMBER_ALREADY_EXISTS"}}"""))
        assertEquals(ErrorType.REQUIRE_PAYMENT_METHOD to mapOf("member_id" to "0", "team_id" to "301"),
            rest(402, """{"error":{"code":"REQUIRE_PAYMENT_METHOD","extra":{"member_id":"0","team_id":"301"}}}"""))
    }

    @Test
    fun `a GraphQL error takes its type from its extensions' code and keeps the other entries`() {
        fun graph(extensions: String) = ErrorHandling.parseError(assertThrows(ErrorInfo::class.java) {
            // With data null and one error entry, throwIfHaveErrors throws; assertThrows hands
            // that ErrorInfo back to parseError.
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(RuntimeEnvironment.getApplication(),
                GetMeQuery("24773").parseJsonResponse("""{"data":null,"errors":[{"message":"No","extensions":$extensions}]}"""))
        }).let { it.errorType to it.extraErrorInfo }
        assertEquals(ErrorType.INSUFFICIENT_ALLOWANCE to mapOf("object_id" to "503", "object_type" to "SALE"),
            graph("""{"code":"INSUFFICIENT_ALLOWANCE","object_id":"503","object_type":"SALE"}"""))
        // With only a code, the extra entries come back as an empty map rather than null.
        assertEquals(ErrorType.OVERDUE_INVOICES to emptyMap<String, Any>(), graph("""{"code":"OVERDUE_INVOICES"}"""))
    }
}
