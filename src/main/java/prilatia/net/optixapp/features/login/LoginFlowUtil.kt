/*
 * Maps a user status, the venue's features and a sign-up switch to one of four flow codes. These
 * travel to LoginActivity as its flow extra.
 */
package prilatia.net.optixapp.features.login

import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.login.model.LoginUserStatus

/**
 * Picks the screen that follows the email step from what the server knows of the email at the
 * selected venue.
 */
object LoginFlowUtil {
    /** The email has an account with a password: log in. */
    const val FLOW_LOGIN = 0

    /** No account and the venue takes sign-ups: sign up. */
    const val FLOW_SIGNUP = 1

    /**
     * An account without a password (created for the member by the venue): complete the
     * registration with the user's details, which are fetched by email.
     */
    const val FLOW_COMPLETE_REGISTRATION = 2

    /** No account and no sign-up here: request access to the venue with the email. */
    const val FLOW_REQUEST_ACCESS = 3

    /** Venue feature that opens sign-up to people without an account. */
    const val FEATURE_SIGNUP = "feature.signup"

    fun getNextLoginPageFlow(
        features: Features,
        userStatus: LoginUserStatus.UserStatus,
        signupAllowed: Boolean
    ): Int = when {
        // Conditions are checked in order, so an existing user never reaches sign-up. Example:
        // userId 12 without a password gives FLOW_COMPLETE_REGISTRATION (2).
        userStatus.userId > 0 && userStatus.hasPassword -> FLOW_LOGIN
        userStatus.userId > 0 -> FLOW_COMPLETE_REGISTRATION
        // Sign-up needs both signupAllowed and the venue feature. Example: userId 0 with
        // signupAllowed but no feature gives FLOW_REQUEST_ACCESS (3).
        signupAllowed && features.hasFeature(FEATURE_SIGNUP) -> FLOW_SIGNUP
        else -> FLOW_REQUEST_ACCESS
    }
}
