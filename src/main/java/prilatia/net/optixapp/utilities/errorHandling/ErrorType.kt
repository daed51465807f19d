/*
 * Each type carries the title and message an ErrorInfo shows when the server gives none. fromCode
 * resolves a code by an exact, case-sensitive match on the constant's name, so a new server code
 * needs a constant of the same name.
 */
package prilatia.net.optixapp.utilities.errorHandling

/**
 * The server's error codes (REST `error.code`, GraphQL `extensions.code`) map to these by name.
 */
enum class ErrorType(val defaultTitle: String, val defaultMessage: String) {
    GENERIC("Error", "Something went wrong. Please try again."),
    NETWORK("No Connection", "Unable to reach the server. Please check your internet connection and try again."),
    SERVER("Server Error", "The server could not complete the request. Please try again later."),
    UNAUTHORIZED("Session Expired", "Your session has expired. Please log in again."),
    /**
     * Same texts as UNAUTHORIZED but a distinct value, so callers can tell a GraphQL
     * authentication failure from a REST one.
     */
    GRAPH_AUTHENTICATION("Session Expired", "Your session has expired. Please log in again."),
    REQUIRE_PAYMENT_METHOD("Payment Method Required", "Please add a payment method to continue."),
    INSUFFICIENT_ALLOWANCE("Insufficient Allowance", "You do not have enough allowance for this. Get more allowance to continue."),
    OVERDUE_INVOICES("Overdue Invoices", "Please pay your overdue invoices to continue."),
    MEMBER_ALREADY_EXISTS("Account Exists", "A member with this email already exists. Please log in instead.");

    companion object {
        /**
         * GraphQL's UNAUTHENTICATED is GRAPH_AUTHENTICATION; unknown or missing codes are GENERIC.
         */
        @JvmStatic
        fun fromCode(code: String?): ErrorType {
            // Checked first because no constant is named UNAUTHENTICATED. Example:
            // "OVERDUE_INVOICES" maps to itself, while "overdue_invoices" and null give GENERIC.
            if (code == "UNAUTHENTICATED") {
                return GRAPH_AUTHENTICATION
            }
            return values().firstOrNull { it.name == code } ?: GENERIC
        }
    }
}
