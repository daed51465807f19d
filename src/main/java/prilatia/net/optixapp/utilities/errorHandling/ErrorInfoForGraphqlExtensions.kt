/*
 * Lets a GraphQL reply fail with the same ErrorInfo that a transport failure produces, so
 * ErrorHandling.parseError later passes it through unchanged.
 */
package prilatia.net.optixapp.utilities.errorHandling

import android.content.Context

import com.apollographql.apollo3.api.ApolloResponse
import com.apollographql.apollo3.api.Operation

object ErrorInfoForGraphqlExtensions {

    /**
     * Throws an ErrorInfo built from the first GraphQL error, even when the response also carries
     * data. Its `extensions.code` gives the type (UNAUTHENTICATED is GRAPH_AUTHENTICATION) and the
     * other extension entries become extraErrorInfo.
     */
    @JvmStatic
    fun throwIfHaveErrors(context: Context, response: ApolloResponse<out Operation.Data>) {
        val errors = response.errors
        // A null or empty error list returns normally, and the data is left to the caller.
        if (errors.isNullOrEmpty()) {
            return
        }
        val error = errors[0]
        val extensions = error.extensions.orEmpty()
        // A code that is not a string becomes null, and so the type is GENERIC.
        val code = extensions["code"] as? String
        // The title stays null, so the type's default title shows; technicalError joins every
        // message, for example "A; B".
        throw ErrorInfo(
            ErrorOrigin.GRAPHQL,
            null,
            error.message,
            errorType = ErrorType.fromCode(code),
            errorCode = code,
            extraErrorInfo = extensions - "code",
            technicalError = errors.joinToString("; ") { it.message },
            response = errors.toString()
        )
    }
}
