/*
 * Represents a plan in one of two forms. Built from an account plan, it fills accountPlanId,
 * status, the timestamps and the owning account. Built from a bare template, it leaves those null
 * and the account empty. It can be passed as a Parcelable or as Serializable. createPlanInput
 * turns it into the GraphQL signup input, adding the selected venue location from PersistenceUtil.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import com.apollographql.apollo3.api.Optional
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.fragment.AccountPlanFragment
import prilatia.net.optixapp.fragment.PlanTemplateFragment
import prilatia.net.optixapp.type.AccountPlanStatus
import prilatia.net.optixapp.type.PlanSignupInput
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * A plan template the member can sign up for, or (with accountPlanId) a plan an account already holds.
 * An empty selectedAccountId means the member's own account.
 */
class MemberPlan private constructor(
    val planTemplateId: String,
    val accountPlanId: String?,
    val name: String,
    val description: String,
    val price: Double,
    val priceFrequency: String,
    val status: AccountPlanStatus?,
    val startTimestamp: Int?,
    val endTimestamp: Int?,
    var selectedAccountId: String
) : Parcelable, java.io.Serializable {

    /**
     * The holding account's id becomes selectedAccountId, so a plan built this way targets the
     * account it already belongs to.
     */
    constructor(fragment: AccountPlanFragment) : this(
        fragment.plan_template.planTemplateFragment.plan_template_id,
        fragment.account_plan_id,
        fragment.plan_template.planTemplateFragment.name,
        fragment.plan_template.planTemplateFragment.description ?: "",
        fragment.price,
        fragment.plan_template.planTemplateFragment.price_frequency,
        fragment.status,
        fragment.start_timestamp,
        fragment.end_timestamp,
        fragment.account.accountFragment.account_id
    )

    /**
     * Template plans start with no account chosen. The caller may set selectedAccountId before
     * sign-up, since it is a var.
     */
    constructor(fragment: PlanTemplateFragment) : this(
        fragment.plan_template_id,
        null,
        fragment.name,
        fragment.description ?: "",
        fragment.price,
        fragment.price_frequency,
        null,
        null,
        null,
        ""
    )

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later value.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()?.let { AccountPlanStatus.valueOf(it) },
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(planTemplateId)
        parcel.writeString(accountPlanId)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeDouble(price)
        parcel.writeString(priceFrequency)
        // The enum is written by name and restored with valueOf, so a null status stays null.
        parcel.writeString(status?.name)
        // writeValue records null, unlike writeInt, so missing timestamps come back null instead
        // of 0.
        parcel.writeValue(startTimestamp)
        parcel.writeValue(endTimestamp)
        parcel.writeString(selectedAccountId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MemberPlan> {
            override fun createFromParcel(parcel: Parcel): MemberPlan = MemberPlan(parcel)

            override fun newArray(size: Int): Array<MemberPlan?> = arrayOfNulls(size)
        }
    }
}

/**
 * Signs up for the plan's template on the selected account, at the selected venue location.
 */
fun createPlanInput(memberPlan: MemberPlan, app: PrilatiaApplication): PlanSignupInput {
    // A selected location id of 0 or less is treated as none.
    val locationId = PersistenceUtil.getSelectedVenueLocationId(app)
    // Example: an empty selectedAccountId and location 5 give account_id Absent and location_id
    // Present("5"). Account "A1" with no location gives account_id Present("A1") and location_id
    // Absent.
    return PlanSignupInput(
        plan_template_id = memberPlan.planTemplateId,
        account_id = Optional.presentIfNotNull(memberPlan.selectedAccountId.ifEmpty { null }),
        location_id = if (locationId > 0) Optional.Present(locationId.toString()) else Optional.Absent
    )
}
