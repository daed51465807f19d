/*
 * Holds a sellable product in the Serializable form the screens pass in intents, and turns it into
 * the GraphQL sale input for buying one unit. fromQueryProductFragment maps a query fragment.
 * createPlanInput reads the stored venue location to complete the input.
 */
package prilatia.net.optixapp.features.products.model

import com.apollographql.apollo3.api.Optional
import java.io.Serializable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.fragment.ProductFragment
import prilatia.net.optixapp.type.ProductSaleInput
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * A product on sale (a pass when type is PASS). An empty selectedAccountId means the member's own account.
 */
data class ProductItem(
    val productId: String,
    val name: String,
    val description: String,
    val price: Double,
    val type: ProductType,
    val imageUrl: String?,
    var selectedAccountId: String = ""
) : Serializable {

    companion object {
        /**
         * A missing description becomes empty, a missing image gives a null URL, and
         * selectedAccountId keeps its empty default.
         */
        fun fromQueryProductFragment(fragment: ProductFragment): ProductItem = ProductItem(
            fragment.product_id,
            fragment.name,
            fragment.description ?: "",
            fragment.price,
            fragment.type,
            fragment.image?.imageFragment?.url
        )
    }
}

/**
 * Buys one of the product on the selected account, at the selected venue location.
 */
fun createPlanInput(allowance: ProductItem, app: PrilatiaApplication): ProductSaleInput {
    val locationId = PersistenceUtil.getSelectedVenueLocationId(app)
    return ProductSaleInput(
        product_id = allowance.productId,
        account_id = Optional.presentIfNotNull(allowance.selectedAccountId.ifEmpty { null }),
        location_id = if (locationId > 0) Optional.Present(locationId.toString()) else Optional.Absent,
        quantity = Optional.Present(1)
    )
}
