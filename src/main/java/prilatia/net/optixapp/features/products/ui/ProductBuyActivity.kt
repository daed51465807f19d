/*
 * Buys one unit of a product, or only shows it in details-only mode. onCreate reads the product,
 * account and location from the intent and shows the list price. loadPrice then settles the billed
 * account and asks the repository for a draft sale, whose totals replace the list price and decide
 * whether the allowance is used. buy sends the real purchase with that same account and allowance
 * choice. All subscriptions share one CompositeDisposable, which is cleared in onDestroy.
 */
package prilatia.net.optixapp.features.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin

/**
 * Prices one of the product on the account (the member's own when none is given) and buys it.
 */
class ProductBuyActivity : GenericActivity() {
    companion object {
        const val PRODUCT = "product"
        const val ACCOUNT_ID = "accountId"
        const val LOCATION_ID = "locationId"
        const val ON_BOARDING = "onBoarding"
        const val DETAILS_ONLY = "detailsOnly"

        /** The member's own account among their contracts, else the first. */
        @JvmStatic
        fun ownAccount(contracts: List<AccountContract>): Account? =
            contracts.map { it.account }.let { accounts -> accounts.firstOrNull { it.type == Account.AccountType.MEMBER } ?: accounts.firstOrNull() }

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
                // With no extra, onCreate falls back to the stored venue location id.
                locationId?.let { putExtra(LOCATION_ID, it) }
                putExtra(ON_BOARDING, onBoarding)
                putExtra(DETAILS_ONLY, detailsOnly)
            }
        }
    }

    private val disposable = CompositeDisposable()
    private lateinit var productsRepository: ProductsRepository
    private lateinit var product: ProductItem
    private lateinit var priceTextView: TextView
    private lateinit var buyButton: Button
    /**
     * Empty until billedAccountId settles it; buy relies on loadPrice having filled it.
     */
    private var accountId = ""
    private var locationId = -1
    /**
     * Set by the priced draft and passed unchanged to buyProduct.
     */
    private var useAllowance = false

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_buy)
        setupDefaultToolbar(R.string.product_buy_title)
        productsRepository = getAppComponent().productsRepository()

        // The extra is expected to be present; a missing one fails this cast.
        product = intent.getSerializableExtra(PRODUCT) as ProductItem
        accountId = intent.getStringExtra(ACCOUNT_ID) ?: ""
        locationId = intent.getIntExtra(LOCATION_ID, PersistenceUtil.getSelectedVenueLocationId(this))

        findViewById<TextView>(R.id.nameTextView).text = product.name
        findViewById<TextView>(R.id.descriptionTextView).text = product.description
        priceTextView = findViewById(R.id.priceTextView)
        priceTextView.text = formatAmount(product.price)
        buyButton = findViewById(R.id.buyButton)
        buyButton.setOnClickListener { buy() }

        // In details-only mode there is no pricing call, and the button that would start buy is
        // hidden.
        if (intent.getBooleanExtra(DETAILS_ONLY, false)) {
            buyButton.visibility = View.GONE
        } else {
            loadPrice()
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Steps run in order: settle the account, price a draft for it, then show the result and
     * enable buying. Any failure along the chain ends in showError.
     */
    private fun loadPrice() {
        showLoadingScreen()
        disposable.add(
            billedAccountId()
                .flatMap {
                    // The resolved id is stored so buy bills the same account that was priced.
                    accountId = it
                    productsRepository.buyProductDraft(locationId, product.productId, accountId, null, 1)
                }
                .subscribe({ draft ->
                    hideLoadingScreen(immediate = false)
                    // The allowance is used only when it pays for the whole purchase; otherwise the
                    // account is charged.
                    useAllowance = draft.subtotal > 0 && draft.allowance_applied >= draft.subtotal
                    // With a subtotal of 20 and an allowance of 20 the allowance is used and the
                    // breakdown is shown. An allowance of 15, or a subtotal of 0, falls back to
                    // the charged total.
                    priceTextView.text = if (useAllowance) {
                        getString(R.string.product_buy_price, formatAmount(draft.subtotal), formatAmount(draft.allowance_applied), formatAmount(draft.total))
                    } else {
                        getString(R.string.product_buy_price_charged, formatAmount(draft.total))
                    }
                    buyButton.isEnabled = true
                }, { showError(it) })
        )
    }

    /**
     * The account from the starter, else the member's own account among their contracts.
     */
    private fun billedAccountId(): Single<String> {
        // The account passed in at start wins, with no network call.
        if (accountId.isNotEmpty()) return Single.just(accountId)
        return getAppComponent().userRepository().getAccountContracts().map { contracts ->
            ownAccount(contracts)?.accountId
                ?: throw ErrorInfo(ErrorOrigin.CUSTOM, getString(R.string.product_buy_no_account_title), getString(R.string.product_buy_no_account))
        }
    }

    private fun buy() {
        showLoadingScreen()
        // Disabled so a second press cannot start another purchase while this one is running; the
        // error branch enables it again.
        buyButton.isEnabled = false
        disposable.add(
            productsRepository.buyProduct(locationId, product.productId, accountId, null, 1, "", useAllowance)
                .subscribe({
                    hideLoadingScreen(immediate = false)
                    Toast.makeText(this, R.string.product_buy_done, Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                }, {
                    buyButton.isEnabled = true
                    showError(it)
                })
        )
    }

    /**
     * parseError turns any Throwable into an ErrorInfo for the dialog, and the loading screen is
     * hidden first.
     */
    private fun showError(throwable: Throwable) {
        hideLoadingScreen(immediate = false)
        ErrorInfoDialogUtil(this, ErrorHandling.parseError(throwable), ErrorInfoDialogUtil.Ok(), null, null)
    }

    /**
     * Falls back to "$" when no venue is loaded; the amount is converted to Float before
     * formatting.
     */
    private fun formatAmount(amount: Double): String =
        AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", amount.toFloat())
}
