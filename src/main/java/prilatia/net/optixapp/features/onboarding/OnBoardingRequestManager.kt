/*
 * Collects what the onboarding flow needs for the signed-in member from several repositories and
 * packages it into one OnBoardingAssets value, delivered through RxJava Flowables. getMemberInfo
 * clears the cached fields, pairs the member with the account status from getMe, and then either
 * returns a skip result or runs a sequential flatMap chain. That chain fetches account plans and
 * purchases (only when a plan is missing), venue products and plans, member cards, user detail,
 * public then private custom property groups, and team cards. Each step stores its result in a
 * mutable field, and initiateOnBoardingAssets builds the result from those fields, so the fields
 * hold the state of the latest fetch. Separate methods price or commit a sign-up for a plan or an
 * allowance.
 */
package prilatia.net.optixapp.features.onboarding

import io.reactivex.rxjava3.core.Flowable
import prilatia.net.optixapp.ProductSalesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupCommitQueryMutation
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.createPlanInput
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.features.products.model.createPlanInput
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Holds the repositories used by the fetch chain and the fields it fills step by step; one
 * instance keeps only one fetch's results at a time.
 */
class OnBoardingRequestManager(
    private val app: PrilatiaApplication,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    private val paymentRepository: PaymentRepository,
    private val plansRepository: PlansRepository,
    private val productsRepository: ProductsRepository
) {
    //region backend information

    var homeLocationId: Int? = null
    /**
     * Zero means the member is not exempt, which makes a payment method required when payment is
     * required for the app.
     */
    private var memberPaymentMethodExempt: Int = 0
    /**
     * Starts true and is overwritten from member.missingPlan on each full fetch; it is not reset
     * by clearOnBoardingCache.
     */
    private var memberMissingPlan: Boolean = true
    /**
     * ACTIVE_MEMBER changes which venue products and plans are requested and which empty custom
     * properties are kept.
     */
    var memberStatus: Member.MemberStatus = Member.MemberStatus.PENDING_MEMBER
    /**
     * Holds only organizations whose membershipStatus is "1".
     */
    var organizations: ArrayList<Organization> = arrayListOf()

    /**
     * Filled, together with memberAllowances, only when the member is missing a plan; otherwise
     * these stay empty after the reset.
     */
    private var memberPlans: ArrayList<MemberPlan> = arrayListOf()
    private var memberAllowances: ArrayList<ProductItem> = arrayListOf()

    /**
     * Venue plans from getVenuePlans; an empty list makes plansRequired false.
     */
    private var plans: ArrayList<MemberPlan> = arrayListOf()
    var allowances: ArrayList<ProductItem> = arrayListOf()

    /**
     * Member cards come from getCards(-1, memberId), and team cards from getCards(orgId, -1) for
     * an admin organization.
     */
    private var memberPaymentMethods = PaymentMethodInfo(arrayListOf(), false)
    private var teamPaymentMethods = PaymentMethodInfo(arrayListOf(), false)

    /**
     * Stored after invisible properties are removed and, when requested, already filled ones are
     * dropped.
     */
    private var publicCustomPropertyGroups: ArrayList<PropertyGroup> = arrayListOf()
    private var privateCustomPropertyGroups: ArrayList<PropertyGroup> = arrayListOf()

    /**
     * Not cleared by clearOnBoardingCache, so it keeps the previous fetch's value until
     * getUserProperty emits again.
     */
    private var userDetails: UserDetail? = null

    //endregion

    //region public api

    /**
     * get the full on boarding details from the back-end
     */
    fun getOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        // Passes isActiveOnBoarding = false, so the chain never returns the skip result, even for
        // a member whose onboarding is done.
        return getMemberInfo(false, filterUserDetail)
    }

    /**
     * get only the active on boarding details from the back-end
     * active details are the assets that the user is missing to become an active member
     */
    fun getActiveOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        // Returns OnBoardingAssets(false) without further requests when the member's onboarding is
        // already done.
        return getMemberInfo(true, filterUserDetail)
    }

    /**
     * get the plan price to a membership plan
     */
    fun getMemberPlanPrice(memberPlan: MemberPlan): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        // The plan goes in the first argument and the allowance slot is null;
        // getAllowancePlanPrice uses the reverse.
        return plansRepository.userSignupDraft(createPlanInput(memberPlan, app), null).withDefaultThreading()
    }

    /**
     * Commits the same input that getMemberPlanPrice prices, so a draft and a commit for one plan
     * match.
     */
    fun subscribeToPlan(memberPlan: MemberPlan): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        return plansRepository.userSignup(createPlanInput(memberPlan, app), null).withDefaultThreading()
    }

    /**
     * get allowance price
     */
    fun getAllowancePlanPrice(allowance: ProductItem): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        return plansRepository.userSignupDraft(null, createPlanInput(allowance, app)).withDefaultThreading()
    }

    fun subscribeToAllowance(allowance: ProductItem): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        return plansRepository.userSignup(null, createPlanInput(allowance, app)).withDefaultThreading()
    }

    /**
     * Commits a sign-up with both the plan and allowance inputs null.
     */
    fun subscribeToPlanWithoutPlan(): Flowable<UserSignupCommitQueryMutation.UserSignupCommit>{
        return plansRepository.userSignup(null, null).withDefaultThreading()
    }

//endregion

    //region backend calls

    private fun getMemberInfo(isActiveOnBoarding: Boolean, filterUserDetails: Boolean = true): Flowable<OnBoardingAssets> {
        // Runs before any request so that values from an earlier fetch cannot leak into this
        // result.
        clearOnBoardingCache()

        // The missing user is reported as an error emission to the subscriber, not thrown to the
        // caller.
        val user = APIAuthService.getAuthenticatedUser(app) ?: return Flowable.error(IllegalArgumentException("No user found."))

        // zipWith pairs the member with the getMe result; a null missing_plan_and_allowance counts
        // as not missing.
        return getMember(user.memberId)
            .zipWith(userRepository.getMe().toFlowable()) { member, me ->
                member.missingPlan = me.account_status?.missing_plan_and_allowance ?: false
                member
            }
            .flatMap { member ->
                if(member.onBoardingDone() && isActiveOnBoarding){
                    // The skip applies only when both conditions hold; full onboarding always goes
                    // on to the asset chain.
                    initiateSkipOnBoardingAssets()
                } else {
                    getOnBoardingAssets(
                        user = user,
                        member = member,
                        isActiveOnBoarding = isActiveOnBoarding,
                        filterUserDetail = filterUserDetails
                    )
                }
            }
        .withDefaultThreading()
    }


    /**
     * Emits venue plans while storing the PASS products in allowances as a side effect.
     */
    private fun getVenuePlans(isMemberActive: Boolean): Flowable<List<MemberPlan>>{
        // Only the first page of up to 1000 PASS products is read, across all locations.
        return productsRepository.getProducts(
            locationId = null,
            name = "",
            type = ProductType.PASS.toString(),
            limit = 1000,
            page = 1,
            forActiveMembers = isMemberActive
        ).toFlowable()
        .flatMap { allowances ->
            val newAllowances = arrayListOf<ProductItem>().also { array ->
                allowances.data.filterNotNull().forEach { array.add(ProductItem.fromQueryProductFragment(it.productFragment)) }
            }
            // The products are kept in a field because the flowable emits only the plans.
            this.allowances = newAllowances
            // The product query gets forActiveMembers = isMemberActive, and the plan query its
            // negation as onboarding: both ask for the sign-up offer of a member not yet active.
            plansRepository.getVenuePlans(!isMemberActive)
        }
        .withDefaultThreading()
    }

    private fun getMember(userId: Int): Flowable<Member> {
        // includeStatus = true is requested because member.status is later copied into
        // memberStatus.
        return userRepository.getMember(memberId = userId, includeStatus = true).withDefaultThreading()
    }

    private fun getMemberPlan(): Flowable<List<MemberPlan>> {
        return plansRepository.getAccountPlans(true).withDefaultThreading()
    }

    private fun getMemberAllowances(): Flowable<ProductSalesQuery.ProductSales> {
        // Reads only the first page of at most 100 purchases.
        return productsRepository.getPurchases(
            page = 1,
            limit = 100
        ).toFlowable().withDefaultThreading()
    }

    /**
     * Public so callers can reload cards; one id is -1, with the member id for personal cards or
     * the organization id for team cards.
     */
    fun getCards(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo>{
        return paymentRepository.getCard(orgId, memberId).withDefaultThreading()
    }

    /**
     * Queries groups for this venue with referenceType "venues_members" and no filter on required
     * properties.
     */
    private fun getCustomPropertyGroups(memberId: Int, isPublic: Boolean): Flowable<List<PropertyGroup>> {
        return userRepository.getCustomPropertyGroups(
            venueId = venueRepository.venueId,
            referenceType = "venues_members",
            referenceId = memberId,
            isPublic = isPublic,
            isRequired = null
        )
        .withDefaultThreading()
    }

    private fun getUserProperty(userId: Int): Flowable<UserDetail> {
        return userRepository.getUserDetail(userId).withDefaultThreading()
    }
    //endregion

    //region technical functions

    private fun clearOnBoardingCache() {
        // Resets most fields to their defaults; homeLocationId, memberMissingPlan and userDetails
        // keep their old values.
        memberStatus = Member.MemberStatus.PENDING_MEMBER
        memberPaymentMethodExempt = 0

        plans = arrayListOf()
        organizations = arrayListOf()

        memberPaymentMethods = PaymentMethodInfo(arrayListOf(), false)
        teamPaymentMethods = PaymentMethodInfo(arrayListOf(), false)

        memberPlans = arrayListOf()
        memberAllowances = arrayListOf()

        allowances = arrayListOf()

        publicCustomPropertyGroups = arrayListOf()
        privateCustomPropertyGroups = arrayListOf()
    }

    //endregion

    //region on boarding assets calculation

    private fun getOnBoardingAssets(
        user: User,
        member: Member,
        isActiveOnBoarding: Boolean,
        filterUserDetail: Boolean
    ): Flowable<OnBoardingAssets> {
        // These fields must be set before getExtraOnBoardingInfo, which reads memberStatus and
        // organizations.
        this.memberPaymentMethodExempt = member.paymentMethodExempt

        // Only organizations with membershipStatus "1" count for admin and team checks later.
        this.organizations = member.organizationArrayList.filter { it.membershipStatus == "1" }.toCollection(arrayListOf())

        // A homeLocationId of zero or less is ignored, so the field keeps whatever value it had
        // before.
        if(member.homeLocationId > 0){
            this.homeLocationId = member.homeLocationId
        }

        this.memberStatus = member.status
        this.memberMissingPlan = member.missingPlan

        // When a plan is missing, account plans and then purchases are fetched in sequence before
        // the common chain continues.
        if (member.missingPlan) {
            return (this.getMemberPlan()
                .flatMap { plans ->
                    this.memberPlans = ArrayList(plans)

                    getMemberAllowances()
                }
                    )
                .flatMap { allowances ->

                    memberAllowances = arrayListOf<ProductItem>().also { array ->
                        allowances.data.filterNotNull().forEach { array.add(ProductItem.fromQueryProductFragment(it.productSaleFragment.product.productFragment)) }
                    }
                    // Each purchase's product is converted into a ProductItem before the shared
                    // steps run.
                    getExtraOnBoardingInfo(user, isActiveOnBoarding, filterUserDetail)

                }
        } else {
            return getExtraOnBoardingInfo(user, isActiveOnBoarding, filterUserDetail)
        }
    }

    private fun getExtraOnBoardingInfo(user: User, isActiveOnBoarding: Boolean, filterUserDetail: Boolean): Flowable<OnBoardingAssets> {
        // memberStatus was set in getOnBoardingAssets, so the active flag here reflects the
        // current member.
        return getVenuePlans(memberStatus == Member.MemberStatus.ACTIVE_MEMBER)
            .flatMap {
                plans = it.toCollection(arrayListOf())

                // The member id comes from APIAuthService rather than from user, with -1 standing
                // in for the organization.
                getCards(-1, APIAuthService.getMemberId(app.applicationContext))
            }
            .flatMap { memberPaymentMethods ->
                this.memberPaymentMethods = memberPaymentMethods

                getUserProperty(user.userId)
            }
            .flatMap { userDetails ->
                this.userDetails = userDetails
                if(homeLocationId != null){
                    // Copies the member's home location onto the fetched detail as a string,
                    // replacing the server value.
                    userDetails!!.homeLocationId = homeLocationId!!.toString()
                }


                getCustomPropertyGroups(user.memberId, true)
            }
            .flatMap {propertyGroups ->
                propertyGroups.forEach { propertyGroup ->
                    val removedInvisibleProperties = arrayListOf<Property>()
                    // Keeps only properties whose displayOnboarding() is true; a null property
                    // list becomes an empty list.
                    propertyGroup.properties?.forEach { property ->
                        if (property.displayOnboarding()) {
                            removedInvisibleProperties.add(property)
                        }
                    }
                    propertyGroup.properties = removedInvisibleProperties
                }

                // Drops properties that already have a non-empty first value. Example: an empty
                // optional property is kept for a pending member but dropped for an active one,
                // while an empty required property is kept for both.
                if (filterUserDetail) {
                    propertyGroups.forEach { propertyGroup ->
                        val filledOutPropertyGroups = arrayListOf<Property>()
                        propertyGroup.properties?.forEach { property ->
                            if (property.values.isEmpty() || property.values[0].value.isEmpty()) {
                                if(memberStatus == Member.MemberStatus.ACTIVE_MEMBER){
                                    if(property.isRequired){
                                        filledOutPropertyGroups.add(property)
                                    }
                                } else {
                                    filledOutPropertyGroups.add(property)
                                }
                            }
                        }
                        propertyGroup.properties = filledOutPropertyGroups
                    }
                }
                // Copies the list, but the groups inside were changed in place.
                publicCustomPropertyGroups = ArrayList(propertyGroups)

                // The private groups go through the same visibility filter and filled-value filter
                // as the public ones.
                getCustomPropertyGroups(user.memberId, false)
            }
            .flatMap {propertyGroups ->
                propertyGroups.forEach { propertyGroup ->
                    val removedInvisibleProperties = arrayListOf<Property>()
                    propertyGroup.properties?.forEach { property ->
                        if (property.displayOnboarding()) {
                            removedInvisibleProperties.add(property)
                        }
                    }
                    propertyGroup.properties = removedInvisibleProperties
                }

                if (filterUserDetail) {
                    propertyGroups.forEach { propertyGroup ->
                        val filledOutPropertyGroups = arrayListOf<Property>()
                        propertyGroup.properties?.forEach { property ->
                            if (property.values.isEmpty() || property.values[0].value.isEmpty()) {
                                if(memberStatus == Member.MemberStatus.ACTIVE_MEMBER){
                                    if(property.isRequired){
                                        filledOutPropertyGroups.add(property)
                                    }
                                } else {
                                    filledOutPropertyGroups.add(property)
                                }
                            }
                        }
                        propertyGroup.properties = filledOutPropertyGroups
                    }
                }
                privateCustomPropertyGroups = ArrayList(propertyGroups)
                // Hands the organizations to the next step, which decides whether team cards are
                // needed.
                Flowable.just(organizations)
            }
            .flatMap { organizations ->
                val organization = organizations.firstOrNull { it.admin == "1" }
                // Team cards are fetched only when some organization has admin "1"; otherwise the
                // result is built at once.
                if (organization != null) {
                    getCards(organization.organizationId, -1).flatMap { res ->
                        teamPaymentMethods = res

                        initiateOnBoardingAssets(isActiveOnBoarding)
                    }
                } else {
                    initiateOnBoardingAssets(isActiveOnBoarding)
                }
            }
    }

    /**
     * The false-only constructor is the skip result used when onboarding is already done.
     */
    private fun initiateSkipOnBoardingAssets(): Flowable<OnBoardingAssets> {
        return Flowable.just(OnBoardingAssets(false))
    }

    private fun initiateOnBoardingAssets(isActiveOnBoarding: Boolean): Flowable<OnBoardingAssets> {

        val allCards: ArrayList<PaymentMethod> = arrayListOf()
        var defaultPaymentMethodObject: PaymentMethod? = null

        // Falls back to -1 when there is no authenticated user.
        val memberId = APIAuthService.getAuthenticatedUser(app.applicationContext)?.memberId ?: -1

        var adminOrganization: Organization? = null
        var isAdmin = false
        var teamPaymentMethodExempt = false
        var teamNoSubscription = false
        var teamSubscriptionId = 0

        if (organizations.size > 0) {
            adminOrganization = organizations.firstOrNull { it.admin == "1" }
            isAdmin = adminOrganization != null
            // Without an admin organization, the first organization is used, but isAdmin stays
            // false.
            adminOrganization = adminOrganization ?: organizations[0]

            // Team exemption is read from whichever organization was chosen above.
            teamPaymentMethodExempt = adminOrganization.paymentMethodExempt == "1"

            if (isAdmin) {
                if (teamPaymentMethods.cards.isNotEmpty()) {
                    teamPaymentMethods.cards.forEach { teamCard ->
                        if (teamCard.defaultCard) {
                            // The last default card wins; a default member card found below
                            // replaces a team default.
                            defaultPaymentMethodObject = teamCard
                        }
                    }
                    allCards.addAll(teamPaymentMethods.cards)
                }
                // teamSubscriptionId is 1 for an admin, 2 for a non-admin member of an
                // organization and 3 without organizations.
                teamSubscriptionId = 1
            } else { //has an org but is not the admin
                teamSubscriptionId = 2
                // Only the non-admin case sets teamNoSubscription, which makes plansRequired
                // false.
                teamNoSubscription = true
            }
        } else { //has no org
            teamSubscriptionId = 3
        }

        if (memberPaymentMethods.cards.isNotEmpty()) {

            memberPaymentMethods.cards.forEach { memberCard ->
                if (memberCard.defaultCard) {
                    defaultPaymentMethodObject = memberCard
                }
            }

            // allCards lists team cards first, followed by member cards.
            allCards.addAll(memberPaymentMethods.cards)
        }

        // Example: if payment is required and the member is not exempt (0), a card is required
        // even for an exempt team; an exempt member needs one only as admin of a non-exempt team.
        val paymentMethodRequired = OnBoardingCheckUtil.isPaymentRequired(app) && ((isAdmin && !teamPaymentMethodExempt) || memberPaymentMethodExempt == 0)
        // Plans are required only for a member missing a plan, with plans required by the app and
        // offered, who is neither team admin nor non-admin team member.
        val plansRequired = memberMissingPlan && OnBoardingCheckUtil.isPlanRequired(app) && plans.size > 0 && !(isAdmin || teamNoSubscription)
        val onBoardingAssets = OnBoardingAssets(
            memberId,
            adminOrganization,
            teamSubscriptionId,
            memberStatus,
            memberPaymentMethodExempt,
            isAdmin,
            teamNoSubscription,
            plansRequired,
            paymentMethodRequired,
            plans,
            memberPlans,
            memberAllowances,
            allowances,
            defaultPaymentMethodObject,
            allCards,
            publicCustomPropertyGroups,
            privateCustomPropertyGroups,
            userDetails,
            isActiveOnBoarding
        )

        // Logging happens before the two flags below are set.
        OnBoardingCheckUtil.logOnBoardingDetails(onBoardingAssets)

        // These flags need the finished assets as input, so they are set after construction from
        // the detail and property-group checks.
        onBoardingAssets.publicUserDetailsOriginallySet = OnBoardingAssets.isUserDetailSet(app, onBoardingAssets, true, false, onBoardingAssets.memberStatus) && OnBoardingAssets.arePublicCustomPropertyGroupsReady(onBoardingAssets, false)
        onBoardingAssets.privateUserDetailsOriginallySet = OnBoardingAssets.isUserDetailSet(app, onBoardingAssets, false, false, onBoardingAssets.memberStatus) && OnBoardingAssets.arePrivateCustomPropertyGroupsReady(onBoardingAssets, false)

        return Flowable.just(onBoardingAssets)
    }

    //endregion
}
