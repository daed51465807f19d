/*
 * Loads plan, wallet and pass data from the GraphQL server through Apollo and returns it as RxJava
 * streams, and also drafts and commits user signups. Each method reads the current venue id,
 * builds a generated query or mutation, and maps the response. The mapping first calls
 * throwIfHaveErrors, then either converts the payload to MemberPlan objects or returns the
 * generated type unchanged, and throws ErrorInfo when the payload is null. In onErrorResumeNext
 * every failure is replaced by whatever ErrorHandling produces from it, so subscribers receive
 * that parsed error.
 */
package prilatia.net.optixapp.api.plansRepository

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.rx3.rxSingle
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import prilatia.net.optixapp.AccountPlansQuery
import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.GetPassesCollectionsQuery
import prilatia.net.optixapp.PlanTemplatesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupCommitQueryMutation
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.type.AccessSearchInput
import prilatia.net.optixapp.type.AccountPlanOrder
import prilatia.net.optixapp.type.AccountPlanStatus
import prilatia.net.optixapp.type.PlanSignupInput
import prilatia.net.optixapp.type.ProductSaleInput
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Keeps no mutable state, so the venue and the authenticated user are looked up again on each
 * call.
 */
class PlansRepository(private val app: PrilatiaApplication, private val venueManager: VenueManager, val apollo: ApolloClient) {

    //Get Member Plans
    fun getAccountPlans(activeOnly: Boolean): Flowable<List<MemberPlan>> {
        // The venue id is read when the method is called, not when a subscriber subscribes, so a
        // venue change only reaches later calls.
        val venueId = venueManager.getVenueId().toString()

        // With activeOnly true the filter is ACTIVE, IN_TRIAL and UPCOMING; with false it is ENDED
        // only, so the false case is not "all statuses".
        var statusMatches: MutableList<AccountPlanStatus> = mutableListOf()
        if(activeOnly) {
            statusMatches.add(AccountPlanStatus.ACTIVE)
            statusMatches.add(AccountPlanStatus.IN_TRIAL)
            statusMatches.add(AccountPlanStatus.UPCOMING)
        } else {
            statusMatches.add(AccountPlanStatus.ENDED)
        }

        // Asks for at most 1000 plans in one page, oldest start time first; plans past the 1000th
        // are not loaded.
        val query = AccountPlansQuery(venueId = venueId, first = Optional.presentIfNotNull(1000),
            orderBy = Optional.presentIfNotNull(AccountPlanOrder.START_TIMESTAMP_ASC), status = Optional.presentIfNotNull(statusMatches))
        return apollo.query(query).rxSingle().withDefaultThreading().map {response
            ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)

            // A null accountPlans object becomes an ErrorInfo, but a null data list inside it
            // gives an empty list.
            if(response.data?.accountPlans != null) {
                var plans: MutableList<MemberPlan> = mutableListOf()
                response.data?.accountPlans?.data?.forEach {
                    plans.add(MemberPlan(it.accountPlanFragment))
                }
                plans.toList()
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Plan data not found", "Unable to load account plan data")
            }
        }.onErrorResumeNext{
            // The lambda throws instead of returning a Single, which Rx turns into an error signal
            // carrying the parsed error along with the query name, text and document.
            throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
        }.toFlowable()
    }

    //Get Venue Plans
    fun getVenuePlans(onboarding: Boolean, selectedId: String = "", selectedType: String = ""): Flowable<List<MemberPlan>> {
        val venueId = venueManager.getVenueId().toString()

        var access: AccessSearchInput? = null

        // The access filter is built only when both selectedId and selectedType are non-empty, so
        // the default empty strings mean no access filter at all.
        if(selectedId.isNotEmpty() && selectedType.isNotEmpty()) {
            var bookingAccessId: Optional<MutableList<String>> = Optional.Absent
            var saleAccessId: Optional<MutableList<String>> = Optional.Absent
            var checkinAccessId: Optional<Boolean> = Optional.Absent
            var includeLimited: Optional<Boolean> = Optional.Absent
            // For example, "SALE" with id "p1" sets saleAccessId to ["p1"] and leaves the rest
            // Absent; "CHECKIN" ignores the id and sends true; an unknown type sets only
            // includeLimited.
            if(selectedType == "BOOKING") {
                bookingAccessId = Optional.presentIfNotNull(mutableListOf(selectedId))
            } else if(selectedType == "SALE") {
                saleAccessId = Optional.presentIfNotNull(mutableListOf(selectedId))
            } else if(selectedType == "CHECKIN") {
                checkinAccessId = Optional.presentIfNotNull(true)
            }

            includeLimited = Optional.presentIfNotNull(true)

            // The arguments are positional, so they must follow the generated constructor's
            // parameter order; the first two fields are always left Absent.
            access = AccessSearchInput(Optional.Absent, Optional.Absent, bookingAccessId, saleAccessId, checkinAccessId, includeLimited)
        }

        val query: PlanTemplatesQuery

        // Onboarding asks for default templates; the other branch asks for archived = true
        // instead, and neither sets historic.
        if(onboarding) {
            query = PlanTemplatesQuery(venueId = venueId, first = Optional.presentIfNotNull(1000),
                default = Optional.presentIfNotNull(true), archived = Optional.Absent, historic = Optional.Absent,
                access = Optional.presentIfNotNull(access))
        } else {
            query = PlanTemplatesQuery(venueId = venueId, first = Optional.presentIfNotNull(1000),
                default = Optional.Absent, archived = Optional.presentIfNotNull(true), historic = Optional.Absent,
                access = Optional.presentIfNotNull(access))
        }

        return apollo.query(query).rxSingle().withDefaultThreading().map{
                response ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)

            if(response.data?.planTemplates != null) {
                var plans: MutableList<MemberPlan> = mutableListOf()
                // filterNotNull drops null template entries, so each MemberPlan wraps a non-null
                // fragment.
                response.data?.planTemplates?.data?.filterNotNull()?.forEach {
                    plans.add(MemberPlan(it.planTemplateFragment))
                }
                plans.toList()
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Plan data not found", "Unable to load organization plan data")
            }
        }.onErrorResumeNext{
            throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
        }.toFlowable()
    }

    //Get all data for the allowance tab by combining the wallets, passes and plans requests
    fun getAllowancesScreenData(locationId: Int): Single<Pair<List<AccountWalletsQuery.AccountWallet>, Pair<List<MemberPlan>, GetPassesCollectionsQuery.ProductCollections?>>> {
        val venueId = venueManager.getVenueId().toString()

        // Wallets are fetched for the authenticated user's memberId, converted to a string.
        val accountWallets = AccountWalletsQuery(venueId = venueId, userId = Optional.presentIfNotNull(APIAuthService.getAuthenticatedUser(app).memberId.toString()))
        // Unlike the other methods, these three requests and the zipped result get no
        // withDefaultThreading, so the caller has to choose the schedulers.
        val accountWallRequest: Single<List<AccountWalletsQuery.AccountWallet>> = apollo.query(accountWallets).rxSingle().map {response ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)
            if(response.data?.accountWallets != null) {
                response.data?.accountWallets!!
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Wallet data not found", "Unable to load account wallet data")
            }
        }.onErrorResumeNext{
            throw ErrorHandling.parseGraphQueryError(it, accountWallets.name(), accountWallets.toString(), accountWallets.document())
        }

        // locationId is sent as a string, and only page 1 with up to 1000 collections is
        // requested.
        val productCollectionWallet = GetPassesCollectionsQuery(venueId = venueId, locationId = locationId.toString(), page = Optional.presentIfNotNull(1), limit = Optional.presentIfNotNull(1000))
        val getProductCollectionsRequest = apollo.query(productCollectionWallet).rxSingle().map {response ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)
            // Only a null productCollections object fails; the value itself is nullable in the
            // return type, but this branch never returns null.
            if(response.data?.productCollections != null) {
                response.data?.productCollections!!
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Passes data not found", "Unable to load passes data from organization")
            }
        }.onErrorResumeNext{
            throw ErrorHandling.parseGraphQueryError(it, productCollectionWallet.name(), productCollectionWallet.toString(), productCollectionWallet.document())
        }


        // presentIfNotNull(null) yields Absent, so default is not sent; archived is true, as in
        // the non-onboarding venue query.
        val planTemplates = PlanTemplatesQuery(venueId = venueId, first = Optional.presentIfNotNull(1000), default = Optional.presentIfNotNull(null), archived = Optional.presentIfNotNull(true))
        val getPlanTemplatesRequest = apollo.query(planTemplates).rxSingle().map {response ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)
            if(response.data?.planTemplates != null) {
                var plans: MutableList<MemberPlan> = mutableListOf()
                response.data?.planTemplates?.data?.forEach {
                    // Skips null template entries, the same as filterNotNull above.
                    if(it != null) {
                        plans.add(MemberPlan(it.planTemplateFragment))
                    }
                }
                plans.toList()
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Plans data not found", "Unable to load plans data from organization")
            }
        }.onErrorResumeNext{
            throw ErrorHandling.parseGraphQueryError(it, planTemplates.name(), planTemplates.toString(), planTemplates.document())
        }

        // zip runs all three requests and emits once every one succeeds; if any one fails, the
        // whole Single fails with that error. The tuple reorders the results to wallets, then
        // Pair(plans, collections).
        return Single.zip(accountWallRequest, getProductCollectionsRequest, getPlanTemplatesRequest) { first, second, third
            -> Pair(first, Pair(third, second))
        }
    }

    //user signup draft
    fun userSignupDraft(planInput: PlanSignupInput?, productInput: ProductSaleInput?): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        val venueId = venueManager.getVenueId().toString()

        // A null planInput or productInput becomes Absent, so that part of the signup is left out
        // of the draft.
        val query = UserSignupDraftQuery(venueId = venueId, planSignup = Optional.presentIfNotNull(planInput), productSale = Optional.presentIfNotNull(productInput))

        return apollo.query(query).rxSingle().withDefaultThreading().map{ response
            ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)

            // A null draft is reported as a validation failure, not as missing data.
            if(response.data?.userSignupDraft != null) {
                response.data?.userSignupDraft!!
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Validation Error", "Unable to validate your signup")
            }
        }.onErrorResumeNext{
            throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
        }.toFlowable()
    }

    //user signup command
    fun userSignup(planInput: PlanSignupInput?, productInput: ProductSaleInput?): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        val venueId = venueManager.getVenueId().toString()

        // Takes the same inputs as the draft query, but sends them as a mutation that commits the
        // signup.
        val query = UserSignupCommitQueryMutation(venueId = venueId, planSignup = Optional.presentIfNotNull(planInput), productSale = Optional.presentIfNotNull(productInput))

        return apollo.mutation(query).rxSingle().withDefaultThreading().map{ response
            ->
            ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)

            if(response.data?.userSignupCommit != null) {
                response.data?.userSignupCommit!!
            } else {
                //throw error if no data
                throw ErrorInfo(ErrorOrigin.GRAPHQL, "Signup Error", "Unable to process your signup")
            }
        }.onErrorResumeNext {
            // Mutation failures go through parseGraphMutationError rather than the query parser.
            throw ErrorHandling.parseGraphMutationError(it, query.name(), query.toString(), query.document())
        }.toFlowable()


    }
}
