/*
 * Every failure goes through toErrorInfo, which picks a case by exception class. HTTP failures go
 * to fromHttpError, which reads the server's error body; connection failures become NETWORK;
 * anything else keeps its toString as technical text. parseError then adds the request parameters
 * and endpoint. The AndLog variants also hand the result to AmplitudeAnalytics.trackError, and the
 * GraphQL variants fill in the operation and fall back to the document as technical detail. An
 * ErrorInfo passed in again comes back as the same object, with only the request fields
 * overwritten when new ones are given.
 */
package prilatia.net.optixapp.utilities.errorHandling

import android.content.Context

import com.apollographql.apollo3.exception.ApolloException
import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException

import io.reactivex.rxjava3.exceptions.CompositeException

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

import prilatia.net.optixapp.api.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents

import retrofit2.HttpException

/**
 * Turns any failure into an ErrorInfo. REST errors are read from `{"error": {"code", "title", "message",
 * "extra"}}`; GraphQL errors from `{"errors": [{"message", "extensions": {"code", ...}}]}`.
 */
object ErrorHandling {

    /**
     * Stored as requestUrl for every GraphQL error, in the place where a REST call stores its
     * path.
     */
    private const val GRAPHQL_URL = "graphql"

    /**
     * An ErrorInfo is returned as is, with the request parameters and endpoint added when given.
     */
    @JvmStatic
    @JvmOverloads
    fun parseError(error: Throwable, params: Map<String, Any?>? = null, urlPart: String? = null): ErrorInfo {
        val info = toErrorInfo(error)
        // A null argument leaves what an earlier parse set, so re-parsing an ErrorInfo without
        // params keeps them.
        if (params != null) {
            info.requestParameters = params
        }
        if (urlPart != null) {
            info.requestUrl = urlPart
        }
        return info
    }

    @JvmStatic
    @JvmOverloads
    fun parseErrorAndLog(context: Context, logEvent: LogEvents, throwable: Throwable, params: Map<String, Any?>? = null): ErrorInfo {
        // No endpoint is passed, so requestUrl keeps whatever the error already carried.
        val info = parseError(throwable, params)
        AmplitudeAnalytics.trackError(context, logEvent, info)
        return info
    }

    @JvmStatic
    fun parseGraphQueryError(error: Throwable, operationName: String, operationText: String, document: String): ErrorInfo =
        parseGraphError(error, "query", operationName, operationText, document)

    @JvmStatic
    fun parseGraphMutationError(error: Throwable, operationName: String, operationText: String, document: String): ErrorInfo =
        parseGraphError(error, "mutation", operationName, operationText, document)

    @JvmStatic
    fun parseGraphQueryErrorAndLog(context: Context, logEvent: LogEvents, error: Throwable, operationName: String, operationText: String, document: String): ErrorInfo {
        val info = parseGraphQueryError(error, operationName, operationText, document)
        AmplitudeAnalytics.trackError(context, logEvent, info)
        return info
    }

    @JvmStatic
    fun parseGraphMutationErrorAndLog(context: Context, logEvent: LogEvents, error: Throwable, operationName: String, operationText: String, document: String): ErrorInfo {
        val info = parseGraphMutationError(error, operationName, operationText, document)
        AmplitudeAnalytics.trackError(context, logEvent, info)
        return info
    }

    private fun parseGraphError(error: Throwable, operationType: String, operationName: String, operationText: String, document: String): ErrorInfo {
        // These replace any requestParameters already on the ErrorInfo, since parseError always
        // receives them here.
        val params = mapOf("operationType" to operationType, "operationName" to operationName, "operation" to operationText)
        val info = parseError(error, params, GRAPHQL_URL)
        // Only an error without its own detail gets the document; a detail built from className
        // and info stays.
        if (info.technicalDetail == null) {
            info.technicalDetail = document
        }
        return info
    }

    /**
     * Case order matters: the Apollo HTTP and network exceptions come before ApolloException,
     * which they extend, so each gets its own handling. For a CompositeException, [HttpException,
     * ErrorInfo] yields that ErrorInfo, while [HttpException, IllegalStateException] parses the
     * HttpException.
     */
    private fun toErrorInfo(error: Throwable): ErrorInfo = when (error) {
        is ErrorInfo -> error
        // onErrorResumeNext { throw ... } delivers the original and the thrown error together; the
        // ErrorInfo made from them is the one to keep.
        is CompositeException -> error.exceptions.lastOrNull { it is ErrorInfo } as ErrorInfo?
            ?: toErrorInfo(error.exceptions.first())
        is HttpException -> fromHttpError(ErrorOrigin.API, error.code(), readBody(error), "HTTP ${error.code()} ${error.message()}", error)
        is ApolloHttpException -> fromHttpError(
            ErrorOrigin.GRAPHQL,
            error.statusCode,
            try { error.body?.readUtf8() } catch (e: IOException) { null },
            "HTTP ${error.statusCode} ${error.message}",
            error
        )
        is ApolloNetworkException -> networkError(error)
        is IOException -> networkError(error)
        is ApolloException -> ErrorInfo(ErrorOrigin.GRAPHQL, null, null, technicalError = error.toString(), cause = error)
        is ApiRequestException -> ErrorInfo(
            ErrorOrigin.API,
            error.title,
            error.message,
            errorType = if (error.code == 401) ErrorType.UNAUTHORIZED else ErrorType.GENERIC,
            errorCode = error.code.toString(),
            technicalError = error.toString(),
            cause = error
        )
        else -> ErrorInfo(ErrorOrigin.INTERNAL, null, null, technicalError = error.toString(), cause = error)
    }

    /**
     * Both ApolloNetworkException and IOException end here, so either one shows the NETWORK
     * default texts and canRetry is true.
     */
    private fun networkError(error: Throwable) =
        ErrorInfo(ErrorOrigin.NETWORK, null, null, errorType = ErrorType.NETWORK, technicalError = error.toString(), cause = error)

    /**
     * An unreadable body gives null, and fromHttpError then decides the type from the status
     * alone.
     */
    private fun readBody(error: HttpException): String? = try {
        error.response()?.errorBody()?.string()
    } catch (e: IOException) {
        null
    }

    /**
     * The body's error code decides the type; without one, 401 is UNAUTHORIZED (GRAPH_AUTHENTICATION
     * for GraphQL) and 5xx is SERVER.
     */
    private fun fromHttpError(origin: ErrorOrigin, status: Int, body: String?, technicalError: String, cause: Throwable): ErrorInfo {
        val error = parseBodyError(body)
        val code = error?.optNullableString("code")
        // Example: status 402 with body {"error":{"code":"OVERDUE_INVOICES"}} gives
        // OVERDUE_INVOICES, with errorCode OVERDUE_INVOICES; status 503 with an empty body gives
        // SERVER and errorCode 503; status 404 without a code gives GENERIC.
        val type = when {
            code != null -> ErrorType.fromCode(code)
            status == 401 -> if (origin == ErrorOrigin.GRAPHQL) ErrorType.GRAPH_AUTHENTICATION else ErrorType.UNAUTHORIZED
            status >= 500 -> ErrorType.SERVER
            else -> ErrorType.GENERIC
        }
        // The REST extra object wins; otherwise the GraphQL extensions are used without code, so
        // the code appears only in errorCode.
        return ErrorInfo(
            origin,
            error?.optNullableString("title"),
            error?.optNullableString("message"),
            errorType = type,
            errorCode = code ?: status.toString(),
            extraErrorInfo = error?.optJSONObject("extra")?.let { toMap(it) }
                ?: error?.optJSONObject("extensions")?.let { toMap(it) - "code" },
            technicalError = technicalError,
            response = body,
            cause = cause
        )
    }

    /**
     * The REST `error` object, or the first entry of a GraphQL `errors` list.
     */
    private fun parseBodyError(body: String?): JSONObject? {
        // Blank and non-JSON bodies give null, which leaves the type to the status code.
        if (body.isNullOrBlank()) {
            return null
        }
        return try {
            val json = JSONObject(body)
            // Only the first GraphQL error is read; if that first entry is not an object, the
            // result is null.
            json.optJSONObject("error") ?: json.optJSONArray("errors")?.optJSONObject(0)
        } catch (e: org.json.JSONException) {
            null
        }
    }

    /**
     * A missing key, JSON null and an empty string all become null, so the type's default text
     * shows; a number such as 42 comes back as "42".
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).ifEmpty { null }

    private fun toMap(json: JSONObject): Map<String, Any?> {
        // LinkedHashMap keeps the keys in the order the JSON gave them.
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = toValue(json.opt(key))
        }
        return map
    }

    /**
     * Turns org.json values into plain Kotlin ones; for example, {"ids":[1,null]} becomes ids to
     * [1, null].
     */
    private fun toValue(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.opt(it)) }
        else -> value
    }
}
