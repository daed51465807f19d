/*
 * Wraps GraphQL queries and one mutation for product collections, passes, product listings, sale
 * drafts, sale commits and purchase history as RxJava Singles. Each public method builds a
 * generated Apollo operation from its arguments, runs it through rxSingle and
 * withDefaultThreading, then maps the response to one nested data field. Inside map, GraphQL
 * errors are raised before the field is read, and a null field becomes a CUSTOM ErrorInfo.
 * onErrorResumeNext then hands every failure, including those ErrorInfos, to ErrorHandling along
 * with the operation's name, string form and document.
 */
package prilatia.net.optixapp.api

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.rx3.rxSingle
import io.reactivex.rxjava3.core.Single
import prilatia.net.optixapp.GetPassesCollectionsQuery
import prilatia.net.optixapp.GetProductCollectionDetailQuery
import prilatia.net.optixapp.GetProductCollectionsQuery
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.ProductSaleCommitMutation
import prilatia.net.optixapp.ProductSaleDraftQuery
import prilatia.net.optixapp.ProductSalesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.type.AccessSearchInput
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Keeps no state beyond its three collaborators. app is used only by the error check, and
 * venueManager is asked for the venue id each time an operation is built, so a venue change shows
 * up in the next call.
 */
class ProductsRepository(
    private val app: PrilatiaApplication,
    private val venueManager: VenueManager,
    val apollo: ApolloClient
) {

    /**
     * All ids are sent as strings. Any productType other than UNKNOWN__ becomes a one-item filter
     * list, while UNKNOWN__ sends an empty list rather than omitting the argument.
     */
    fun getProductCollections(locationId: Int, limit: Int, page: Int, productType: ProductType): Single<GetProductCollectionsQuery.ProductCollections> {
        val query = GetProductCollectionsQuery(
                venueId = venueManager.getVenueId().toString(),
                locationId = locationId.toString(),
                page = Optional.Present(page),
                limit = Optional.Present(limit),
                productType = if(productType != ProductType.UNKNOWN__) listOf(productType) else listOf()
        )
        // The onErrorResumeNext lambda throws instead of returning a source, and RxJava signals
        // whatever it throws as this Single's error.
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    // The check runs before data is read, so GraphQL errors fail the call even
                    // when partial data came back.
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A response with no GraphQL errors but a null productCollections still fails
                    // here.
                    it.data?.productCollections
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Collection", "Unable to load product collection")
                }
                .onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }

    /**
     * Same flow as getProductCollections, but there is no product type argument. The query's own
     * selection decides what comes back.
     */
    fun getPassesCollections(locationId: Int, limit: Int, page: Int): Single<GetPassesCollectionsQuery.ProductCollections> {
        val query = GetPassesCollectionsQuery(
                venueId = venueManager.getVenueId().toString(),
                locationId = locationId.toString(),
                page = Optional.Present(page),
                limit = Optional.Present(limit)
            )

        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    it.data?.productCollections
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Collections", "Unable to load product collections")
                }
                .onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }

    /**
     * Unlike the other operations, this one sends no venue id. Only the collection id and the
     * stringified location id are passed.
     */
    fun getProductCollectionDetail(collectionId: String, locationId: Int): Single<GetProductCollectionDetailQuery.ProductCollection> {
        val query = GetProductCollectionDetailQuery(
            collectionId = collectionId,
            locationId = locationId.toString()
        )
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null productCollection yields a CUSTOM ErrorInfo, which onErrorResumeNext
                    // then passes through parseGraphQueryError like any other failure.
                    it.data?.productCollection
                        ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Collection", "Unable to load product collection detail")
                }
                .onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }

    /**
     * selectedId and selectedType default to empty strings, which leaves the access search out
     * entirely.
     */
    fun getProducts(locationId: Int?, name: String, type: String?, limit: Int, page: Int, forActiveMembers: Boolean, selectedId: String = "", selectedType: String = ""): Single<GetProductsQuery.Products> {
        // The access filter is built only when both strings are non-empty. For example,
        // selectedType "BOOKING" with selectedId "42" sends bookingResourceIds ["42"] and
        // ignoreQuantity true, with the other fields absent. Any selectedType other than BOOKING,
        // SALE or CHECKIN sends only ignoreQuantity.
        val acSearch: Optional<AccessSearchInput> =
                if (selectedId.isNotEmpty() && selectedType.isNotEmpty()) {
                    Optional.Present( AccessSearchInput(
                        locationIds = Optional.Absent,
                        venueIds = Optional.Absent,
                        bookingResourceIds = if (selectedType == "BOOKING") Optional.Present(arrayListOf(selectedId)) else Optional.Absent,
                        productIds = if (selectedType == "SALE") Optional.Present(arrayListOf(selectedId)) else Optional.Absent,
                        checkinsAllowed = if (selectedType == "CHECKIN") Optional.Present(true) else Optional.Absent,
                        ignoreQuantity = Optional.Present(true)
                    ))
                } else {
                    Optional.Absent
                }
        // A null locationId or type omits that filter. name is always sent, even when empty.
        // ProductType.valueOf throws IllegalArgumentException for an unknown name while the query
        // is being built, before any Single exists, so onErrorResumeNext never sees that error.
        // forActiveMembers chooses which single flag is sent: true sends accSearchPs, false sends
        // accSearchCr.
        val query = GetProductsQuery(
                venueId = venueManager.getVenueId().toString(),
                locationIds = if (locationId == null) Optional.Absent else Optional.Present(arrayListOf(locationId.toString())),
                page = Optional.Present(page),
                limit = Optional.Present(limit),
                name = Optional.Present(name),
                productTypes = if(type == null) Optional.Absent else Optional.Present(listOf(ProductType.valueOf(type))),
                accSearchCr = if (forActiveMembers) Optional.Absent else Optional.Present(true),
                accSearchPs = if (forActiveMembers) Optional.Present(true) else Optional.Absent,
                accessSearch = acSearch
        )
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null products field fails with a CUSTOM ErrorInfo.
                    it.data?.products
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Response", "Unable to load products")
                }.onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }

    /**
     * The draft runs as a query, not a mutation, and always asks to apply allowance. A null
     * forUser leaves payerId out, so no payer is sent.
     */
    fun buyProductDraft(locationId: Int, productId: String, accountId: String, forUser: String?, quantity: Int): Single<ProductSaleDraftQuery.ProductSaleDraft> {
        val query = ProductSaleDraftQuery(
                venueId = venueManager.getVenueId().toString(),
                productId = productId,
                locationId = Optional.Present(locationId.toString()),
                accountId = Optional.Present(accountId),
                payerId = if (forUser != null) Optional.Present(forUser) else Optional.Absent,
                quantity = Optional.Present(quantity),
                applyAllowance = Optional.Present(true)
        )

        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null draft is reported as a validation error and then goes through
                    // parseGraphQueryError.
                    it.data?.productSaleDraft
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Validation Error", "Unable to validate purchase")
                }
                .onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }

    /**
     * Takes the same sale inputs as buyProductDraft, with three differences: accountId is a
     * required argument here, notes are always sent even when empty, and allowance is applied only
     * when useAllowance is true.
     */
    fun buyProduct(locationId: Int, productId: String, accountId: String, forUser: String?, quantity: Int, notes: String, useAllowance: Boolean): Single<ProductSaleCommitMutation.ProductSaleCommit> {
        val mutation = ProductSaleCommitMutation(
                venueId = venueManager.getVenueId().toString(),
                productId = productId,
                locationId = Optional.Present(locationId.toString()),
                accountId = accountId,
                payerId = if (forUser != null) Optional.Present(forUser) else Optional.Absent,
                quantity = Optional.Present(quantity),
                notes = Optional.Present(notes),
                applyAllowance = Optional.Present(useAllowance)
        )

        // Mutation failures go to parseGraphMutationError instead of parseGraphQueryError, so each
        // error path keeps its own operation kind.
        return apollo.mutation(mutation).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    it.data?.productSaleCommit
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Purchase Error", "Unable to process your purchase")
                }
                .onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphMutationError(err, mutation.name(), mutation.toString(), mutation.document())
                }
    }

    /**
     * Passing null for both filters selects the private overload below and leaves the type and
     * active arguments absent. Purchases of every type and state are then requested.
     */
    fun getPurchases(page: Int, limit: Int): Single<ProductSalesQuery.ProductSales> {
        return getPurchases(null, null, page, limit)
    }

    /**
     * Limits the list to PASS products, with active sent as given.
     */
    fun getPassPurchases(active: Boolean, page: Int, limit: Int): Single<ProductSalesQuery.ProductSales> {
        return getPurchases(ProductType.PASS, active, page, limit)
    }

    /**
     * Shared by both public purchase methods. Each null filter is turned into Optional.Absent, not
     * sent as an explicit null.
     */
    private fun getPurchases(productType: ProductType?, active: Boolean?, page: Int, limit: Int): Single<ProductSalesQuery.ProductSales> {
        // The venue id is the first argument, passed by position. The filters and paging follow by
        // name.
        val query = ProductSalesQuery(venueManager.getVenueId().toString(),
                productType = if (productType == null) Optional.Absent else Optional.Present(listOf(productType)),
                active = if (active == null) Optional.Absent else Optional.Present(active),
                limit = Optional.Present(limit),
                page = Optional.Present(page)
        )
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A null productSales field becomes a CUSTOM ErrorInfo before
                    // onErrorResumeNext maps the error.
                    it.data?.productSales
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Response Error", "Unable to retrieve purchase list")
                }.onErrorResumeNext{ err ->
                    throw ErrorHandling.parseGraphQueryError(err, query.name(), query.toString(), query.document())
                }
    }
}
