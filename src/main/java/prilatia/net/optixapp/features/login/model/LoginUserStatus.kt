/*
 * Result of looking up an email for a venue, which VenueSelectorActivity.showNextActivity reads to
 * pick the next screen. @SerializedName maps the server's snake_case field names onto UserStatus.
 */
package prilatia.net.optixapp.features.login.model

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.User

/**
 * Holder filled by the lookups by email: userStatus by the user-status lookup, user by the full
 * user lookup; each stays null until its lookup has run.
 */
class LoginUserStatus {
    var userStatus: UserStatus? = null
    /**
     * When set, its email is preferred over the intent's email when LoginActivity is opened.
     */
    var user: User? = null

    /**
     * What the server knows of an email at the selected venue: the user account (userId -1 when
     * none) and the venue membership (memberId -1 when none).
     */
    data class UserStatus(
        @SerializedName("user_id") val userId: Int = -1,
        @SerializedName("member_id") val memberId: Int = -1,
        @SerializedName("member_status") val memberStatusRaw: Int = Member.MemberStatus.UNKNOWN_MEMBER.rawValue(),
        @SerializedName("has_password") val hasPassword: Boolean = false
    ) {
        /**
         * Maps the raw number through fromRaw. isValidOrganizationMember also needs memberId above
         * 0, so a status of active with the default memberId of -1 still fails.
         */
        fun memberStatus(): Member.MemberStatus = Member.MemberStatus.fromRaw(memberStatusRaw)

        /**
         * A membership record that is not inactive: active, pending approval or hidden.
         */
        fun isValidOrganizationMember(): Boolean = memberId > 0 && memberStatus() in listOf(
            Member.MemberStatus.ACTIVE_MEMBER,
            Member.MemberStatus.PENDING_MEMBER,
            Member.MemberStatus.HIDDEN_MEMBER
        )
    }
}
