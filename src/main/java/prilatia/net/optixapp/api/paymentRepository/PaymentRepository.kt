/*
 * Handles card management and invoice reads and payments for the current venue. Card calls go
 * through a PaymentAPI built from the Retrofit instance and return Flowables. Invoice calls go
 * through Apollo GraphQL as Singles, and they all use the same pipeline. That pipeline builds the
 * operation with Int ids turned into strings, runs it with withDefaultThreading, checks the
 * response for GraphQL errors, unwraps one field, and rethrows any failure as an error that
 * ErrorHandling builds from the operation. Venue-scoped operations read venueManager.venueId each
 * time they build a query, so they always use the venue that is current at call time.
 */
package prilatia.net.optixapp.api.paymentRepository

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.rx3.rxSingle

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import java.util.Date

import retrofit2.Retrofit

import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.InvoiceDetailDraftQuery
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.InvoiceDraftPayQueryMutation
import prilatia.net.optixapp.InvoicePayQueryMutation
import prilatia.net.optixapp.InvoiceSendQueryMutation
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.features.payments.model.TeamPaymentMethod
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.type.AccountInput
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

@Suppress("unused")
class PaymentRepository(
        private val app: PrilatiaApplication,
        retrofit: Retrofit,
        val auth: AuthManager,
        val venueManager: VenueManager,
        val apollo: ApolloClient,
        ) {
    enum class InvoiceType{
        Member,
        Organization
    }
    /**
     * Retrofit is not kept as a property, so this single PaymentAPI is the only holder of it and
     * handles every card operation.
     */
    private val paymentApi:  PaymentAPI = PaymentAPI(retrofit, auth, venueManager)

    fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo>{
        return paymentApi.getCard(orgId, memberId)
    }

    fun getCardsWithTeamInfo(team: Organization): Flowable<TeamPaymentMethod>{
        // Asks for the team's payment methods with memberId -1, then pairs each result's cards and
        // auto-pay flag with the team passed in, so every emission carries its owning team.
        return paymentApi.getCard(team.organizationId, -1).map {
            TeamPaymentMethod(team,it.cards, it.autoPayEnabled)
        }
    }

    fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean>{
        return paymentApi.setDefaultCard(paymentId, processorId)
    }

    fun setAutoPayment(orgId:Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean>{
        return paymentApi.setAutoPayment(orgId,memberId,autoPayment)
    }

    fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean>{
        return paymentApi.removeCard(paymentId,processorId)
    }




    /**
     * Returns the id of the invoice that was paid; both ids go to the server as strings.
     */
    fun payInvoice(invoiceId: Int, paymentId: Int): Single<Int> {
        val mutation = InvoicePayQueryMutation(invoiceId = invoiceId.toString(),
                paymentId = paymentId.toString())
        return apollo.mutation(mutation)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    // This runs before any data is read, so a response that carries GraphQL errors
                    // fails the Single instead of yielding a partial or null result.
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // The invoice_id can be null through the safe calls; AppUtil.parseStringToInt
                    // converts whatever arrives into the emitted Int.
                    AppUtil.parseStringToInt(it.data?.invoicePay?.invoice_id)
                }
                .onErrorResumeNext {
                    // Any failure is replaced with the parsed error, whether it comes from the
                    // network, from throwIfHaveErrors or from the map. Throwing inside the resume
                    // function makes the Single fail with that exception, and the error carries
                    // the mutation's name, text and document.
                    throw ErrorHandling.parseGraphMutationError(it, mutation.name(), mutation.toString(), mutation.document())
                }
    }

    fun payDraftInvoice(orgId: Int, memberId: Int, paymentId: Int, expectedInvoicingTimestamp: Int): Single<Int> {
        // A team payment is billed against the venue and team, otherwise against the member
        val destInput = when {
            // For example, orgId 12 gives organization_id set to the current venueId and team_id
            // "12". An orgId of 0 or -1 falls to the member branch with member_id set to memberId.
            orgId > 0 -> AccountInput(
                    organization_id = Optional.Present(venueManager.venueId.toString()),
                    team_id = Optional.Present(orgId.toString())
            )
            else -> AccountInput(
                    member_id = Optional.Present(memberId.toString())
            )
        }

        // The expected invoicing timestamp is passed through unchanged as an Int, exactly as the
        // caller supplied it.
        val mutation = InvoiceDraftPayQueryMutation(
                AccountInput = destInput,
                paymentId = paymentId.toString(),
                expectedInvoicingTimestamp = expectedInvoicingTimestamp)

        return apollo.mutation(mutation)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    AppUtil.parseStringToInt(it.data?.invoiceDraftPay?.invoice_id)
                }
                .onErrorResumeNext {
                    throw ErrorHandling.parseGraphMutationError(it, mutation.name(), mutation.toString(), mutation.document())
                }
    }


    /**
     * Loads one page of the venue's invoices. The two cut-off Dates are sent as epoch seconds.
     */
    fun getAccountInvoices(forPaidInvoices: Boolean, upcomingUntilTimeStamp: Date, pendingUntilTimeStamp: Date, page: Int):
            Single<AccountInvoicesQuery.AccountInvoices> {
        val query = AccountInvoicesQuery(
                accountId = venueManager.venueId.toString(),
                invoiceStatuses = when {
                    // Paid mode asks only for PAID; otherwise the five open states are requested
                    // together.
                    forPaidInvoices -> listOf(InvoiceStatus.PAID)
                    else -> listOf(InvoiceStatus.PENDING, InvoiceStatus.UPCOMING, InvoiceStatus.DUE, InvoiceStatus.OVERDUE, InvoiceStatus.PROCESSING)
                },
                upcomingUntilTimeStamp = (upcomingUntilTimeStamp.time / 1000).toInt(),
                pendingUntilTimeStamp = (pendingUntilTimeStamp.time / 1000).toInt(),
                firstInvoiceTime =1_000,
                page = page
        )


        return this.apollo.query(query)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null accountInvoices becomes a custom ErrorInfo. That error then also
                    // passes through parseGraphQueryError below.
                    it.data?.accountInvoices ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Invoices", "Unable to load invoices")
                }
                .onErrorResumeNext {
                    throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
                }
    }


    fun getInvoiceDetail(invoiceId: Int): Single<prilatia.net.optixapp.utilities.Optional<InvoiceDetailQuery.Invoice>> {
        val query = InvoiceDetailQuery(id = invoiceId.toString())
        return apollo.query(query)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // Unlike the other reads, a missing invoice is wrapped in the app's Optional
                    // instead of raising an error, since RxJava 3 cannot emit null directly.
                    prilatia.net.optixapp.utilities.Optional.of(it.data?.invoice)
                }
                .onErrorResumeNext {
                    throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
                }
    }


    fun getDraftInvoiceDetail(memberId: Int, teamId: Int, expectedInvoicingTimestamp: Int): Single<InvoiceDetailDraftQuery.InvoiceDraft> {
        // Both member_id and team_id are always sent, whatever sentinel values the caller uses,
        // and the organization is always the current venue.
        val query = InvoiceDetailDraftQuery(
                member_id = memberId.toString(),
                team_id = teamId.toString(),
                organization_id = venueManager.venueId.toString(),
                expectedInvoicingTimestamp = expectedInvoicingTimestamp
        )
        return apollo.query(query)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null invoiceDraft fails the Single with a custom ErrorInfo, which
                    // parseGraphQueryError then converts like any other failure.
                    it.data?.invoiceDraft
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Invoice", "Unable to load invoice validatation data")
                }
                .onErrorResumeNext {
                    throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
                }
    }

    /**
     * This overload goes through the REST PaymentAPI with an access token instead of GraphQL, so
     * it returns a Flowable and skips the GraphQL error pipeline.
     */
    fun getDraftInvoiceDetail(accessToken: String): Flowable<InvoiceDetailQuery.Invoice>{
        return paymentApi.getDraftInvoiceDetail(accessToken)
    }

    fun sendEmail(invoiceId: Int, email: String): Single<InvoiceSendQueryMutation.InvoiceSend> {
        val mutation = InvoiceSendQueryMutation(invoiceId = invoiceId.toString(), email = email)
        return apollo.mutation(mutation)
                .rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A response without invoiceSend is treated as a failed send, and the mutation
                    // error parser still wraps it.
                    it.data?.invoiceSend
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Send Invoice Error", "Unable to send invoice")
                }
                .onErrorResumeNext {
                    throw ErrorHandling.parseGraphMutationError(it, mutation.name(), mutation.toString(), mutation.document())
                }
    }

}
