package prilatia.net.optixapp.authUser.model

/**
 * A check-in state at a location. allowanceText and messageText describe what a pending check-in
 * will cost; accountId is the account it will be charged to.
 */
data class CheckIn(
    val locationId: Int,
    val checkedIn: Boolean,
    val allowanceText: String?,
    val messageText: String?,
    val checkInId: String?,
    val venueId: Int,
    val accountId: String?
)
