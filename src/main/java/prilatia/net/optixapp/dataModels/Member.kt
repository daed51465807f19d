package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.features.teams.model.Organization

/**
 * Gson model of a venue membership. The raw status int is private and read through status, which
 * maps unknown numbers to UNKNOWN_MEMBER. Onboarding counts as done only for an active member that
 * is not missing a plan.
 */
class Member(
    @SerializedName("member_id") val memberId: Int = -1,
    @SerializedName("user_id") val userId: Int = -1,
    @SerializedName("status") private val statusRaw: Int = MemberStatus.UNKNOWN_MEMBER.rawValue(),
    @SerializedName("payment_method_exempt") val paymentMethodExempt: Int = 0,
    @SerializedName("home_location_id") val homeLocationId: Int = 0,
    @SerializedName("list_on_directory") val listOnDirectory: Int = 0,
    @SerializedName("organizations") val organizationArrayList: ArrayList<Organization> = arrayListOf()
) {
    /**
     * Not sent by the server: set from the account status of GetMeQuery.
     */
    @Transient
    var missingPlan: Boolean = false

    /**
     * Computed on every read from statusRaw and has no backing field of its own.
     */
    val status: MemberStatus
        get() = MemberStatus.fromRaw(statusRaw)

    /**
     * A pending, inactive, hidden or unknown member, or an active one with missingPlan set, is
     * still onboarding.
     */
    fun onBoardingDone(): Boolean = status == MemberStatus.ACTIVE_MEMBER && !missingPlan

    enum class MemberStatus(private val raw: Int) {
        PENDING_MEMBER(0),
        ACTIVE_MEMBER(1),
        INACTIVE_MEMBER(2),
        HIDDEN_MEMBER(3),
        UNKNOWN_MEMBER(-1);

        fun rawValue(): Int = raw

        companion object {
            @JvmStatic
            fun fromRaw(raw: Int): MemberStatus = values().firstOrNull { it.raw == raw } ?: UNKNOWN_MEMBER
        }
    }
}
