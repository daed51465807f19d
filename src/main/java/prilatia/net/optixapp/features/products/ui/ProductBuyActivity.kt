package prilatia.net.optixapp.features.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.features.products.model.ProductItem

class ProductBuyActivity : GenericActivity() {
    companion object {
        const val PRODUCT = "product"
        const val ACCOUNT_ID = "accountId"
        const val LOCATION_ID = "locationId"
        const val ON_BOARDING = "onBoarding"
        const val DETAILS_ONLY = "detailsOnly"

        /**
         * accountId is the account the product is for (empty: none chosen yet); locationId is
         * left out when null. detailsOnly shows the product without offering to buy it.
         */
        @JvmStatic
        fun getStartingIntent(
            context: Context,
            product: ProductItem,
            accountId: String,
            locationId: Int?,
            onBoarding: Boolean,
            detailsOnly: Boolean
        ): Intent {
            return Intent(context, ProductBuyActivity::class.java).apply {
                putExtra(PRODUCT, product)
                putExtra(ACCOUNT_ID, accountId)
                locationId?.let { putExtra(LOCATION_ID, it) }
                putExtra(ON_BOARDING, onBoarding)
                putExtra(DETAILS_ONLY, detailsOnly)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
