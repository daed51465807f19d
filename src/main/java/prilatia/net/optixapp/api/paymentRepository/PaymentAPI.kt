/*
 * Builds string parameter maps, usually for the current venue, and sends them through a private
 * Retrofit interface with the token in an access_token header. unwrapOrParseError turns each
 * RetrofitResponse into its payload or into a parsed error tagged with the endpoint path. Every
 * public call returns a one-item Flowable. The draft invoice call chains a REST lookup into a
 * GraphQL query on the app's Apollo client.
 */
package prilatia.net.optixapp.api.paymentRepository

import com.apollographql.apollo3.rx3.rxSingle
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap

import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.unwrapOrParseError
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Payment method endpoints of the current venue. A card owner is either a team (org_id) or a
 * member (member_id); the other id is passed as -1 and left out of the request.
 */
class PaymentAPI(
    retrofit: Retrofit,
    private val auth: AuthManager,
    private val venueManager: VenueManager
) {
    private val api = retrofit.create(Api::class.java)

    /**
     * Read at each call, so a token stored after construction is used.
     */
    private fun getToken(): String = auth.accessToken()

    private fun ownerParams(orgId: Int, memberId: Int): HashMap<String, Any> {
        // venue_id is always sent, and an owner id goes in only when positive. For example, orgId
        // 12 and memberId -1 give venue_id and org_id=12. So 0 or -1 means "not set", and both ids
        // are sent when both are positive.
        val params = hashMapOf<String, Any>("venue_id" to venueManager.getVenueId().toString())
        if (orgId > 0) params["org_id"] = orgId.toString()
        if (memberId > 0) params["member_id"] = memberId.toString()
        return params
    }

    fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {
        val params = ownerParams(orgId, memberId)
        return api.getCards(getToken(), params)
            .unwrapOrParseError(params, "payments/methods/")
            .toFlowable()
    }

    fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        // Cards are named by payment method and processor ids only; no venue_id or owner is sent.
        val params = hashMapOf<String, Any>(
            "payment_method_id" to paymentId.toString(),
            "processor_id" to processorId.toString()
        )
        return api.setDefaultCard(getToken(), params)
            .unwrapOrParseError(params, "payments/methods/default/")
            .toFlowable()
    }

    fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean> {
        val params = ownerParams(orgId, memberId)
        // The server takes the flag as the strings 1 and 0.
        params["auto_pay"] = if (autoPayment) "1" else "0"
        return api.setAutoPayment(getToken(), params)
            .unwrapOrParseError(params, "payments/autoPay/")
            .toFlowable()
    }

    fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        val params = hashMapOf<String, Any>(
            "payment_method_id" to paymentId.toString(),
            "processor_id" to processorId.toString()
        )
        return api.removeCard(getToken(), params)
            .unwrapOrParseError(params, "payments/methods/remove/")
            .toFlowable()
    }

    /**
     * The server names the draft invoice of the token's owner in the current venue; its details
     * are then read through GraphQL like any other invoice.
     */
    fun getDraftInvoiceDetail(accessToken: String): Flowable<InvoiceDetailQuery.Invoice> {
        // Uses the token passed in rather than the stored one; venue_id is the only parameter.
        val params = hashMapOf<String, Any>("venue_id" to venueManager.getVenueId().toString())
        val app = PrilatiaApplication.instance(PrilatiaApplication.getAppContext())
        return api.getDraftInvoice(accessToken, params)
            .unwrapOrParseError(params, "invoices/draft/")
            .flatMap { draft ->
                val query = InvoiceDetailQuery(id = draft.invoiceId)
                // The Apollo client is fetched from the app component at call time. Its GraphQL
                // errors and a missing invoice are parsed here, apart from the REST error of the
                // draft lookup, which unwrapOrParseError has already handled.
                PrilatiaApplication.appComponent(app).apolloClient()
                    .query(query)
                    .rxSingle()
                    .withDefaultThreading()
                    .map {
                        ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                        it.data?.invoice
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Invoice", "Unable to load the draft invoice")
                    }
                    .onErrorResumeNext {
                        throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
                    }
            }
            .toFlowable()
    }

    /**
     * Keeps Kotlin from turning the Map value type Any into a wildcard, which Retrofit does not
     * accept in parameter types.
     */
    @JvmSuppressWildcards
    private interface Api {
        @GET("payments/methods/")
        fun getCards(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<PaymentMethodInfo>>

        /**
         * Form-encoded POSTs send the params as body fields; the GET calls send them as query
         * parameters.
         */
        @FormUrlEncoded
        @POST("payments/methods/default/")
        fun setDefaultCard(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("payments/autoPay/")
        fun setAutoPayment(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("payments/methods/remove/")
        fun removeCard(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @GET("invoices/draft/")
        fun getDraftInvoice(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<DraftInvoice>>
    }

    /**
     * Payload of invoices/draft/, read from its invoice_id field.
     */
    private data class DraftInvoice(
        @Expose
        @SerializedName("invoice_id")
        val invoiceId: String
    )
}
