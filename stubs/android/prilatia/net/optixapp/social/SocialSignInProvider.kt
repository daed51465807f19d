// Plain stand-in for the social sign-in provider (a sign-in service that can't be had here): it signs in the given email with a "stub-social:<uuid>" token that the API stand-in accepts.
package prilatia.net.optixapp.social

import java.util.UUID

import prilatia.net.optixapp.dataModels.SocialLoginUserInfo

object SocialSignInProvider {
    const val PROVIDER = "google"
    private const val TOKEN_PREFIX = "stub-social:"

    /**
     * The account's names come from the email's local part: "ana.lopez@…" gives Ana Lopez.
     */
    fun signIn(email: String): SocialLoginUserInfo {
        val names = email.substringBefore('@').split('.', limit = 2).map { name ->
            name.replaceFirstChar { it.uppercase() }
        }
        return SocialLoginUserInfo(PROVIDER, TOKEN_PREFIX + UUID.randomUUID(), email, names[0], names.getOrElse(1) { "" })
    }
}
