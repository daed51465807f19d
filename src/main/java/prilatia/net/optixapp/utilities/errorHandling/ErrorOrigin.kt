/*
 * Stored on each ErrorInfo; ErrorHandling picks it from the exception class, and INTERNAL covers
 * any class it does not match.
 */
package prilatia.net.optixapp.utilities.errorHandling

/**
 * Where an error came from: a REST reply (API), the connection (NETWORK), a GraphQL reply, the app's
 * own checks (CUSTOM), or an unexpected failure in the app (INTERNAL).
 */
enum class ErrorOrigin {
    API,
    NETWORK,
    GRAPHQL,
    CUSTOM,
    INTERNAL
}
