/*
 * Lists the venue's plans and passes. A caller can narrow them to those covering one booking, sale
 * or check-in by setting selectedId and selectedType before starting the screen. onCreate takes
 * and clears that selection. load then fetches the plans, the passes of the stored location and
 * the account contracts together behind the loading overlay. fill draws each list as tappable rows
 * that open plan detail or pass purchase.
 */
package prilatia.net.optixapp.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.features.plans.plans.PlanDetailActivity
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.features.products.ui.ProductBuyActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.observeOnMain

/**
 * The venue's plans and passes; when started for an object that needs an allowance, only those
 * giving access to it.
 */
class PaymentFlowActivity : GenericActivity() {
    companion object {
        /**
         * The object (booking, sale or check-in) that needs an allowance, and its type ("BOOKING",
         * "SALE" or "CHECKIN"); empty when the flow was not started for one.
         */
        @JvmStatic
        var selectedId: String = ""

        @JvmStatic
        var selectedType: String = ""

        private const val PASSES_LIMIT = 100
        /**
         * Top and bottom padding of each row, in pixels.
         */
        private const val ROW_PADDING = 24
    }

    private val disposable = CompositeDisposable()
    private lateinit var plansLayout: LinearLayout
    private lateinit var passesLayout: LinearLayout
    /**
     * This screen's own copy of the selection, kept after the companion fields are cleared.
     */
    private var objectId = ""
    private var objectType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_flow)
        setupDefaultToolbar(R.string.plans_passes_title)
        plansLayout = findViewById(R.id.plansLayout)
        passesLayout = findViewById(R.id.passesLayout)

        // The selection belongs to this start only; a later start without one lists everything.
        objectId = selectedId
        objectType = selectedType
        selectedId = ""
        selectedType = ""
        load()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun load() {
        showLoadingScreen()
        val component = getAppComponent()
        // A stored id of zero or below becomes null, so no location is sent with the passes
        // request.
        val locationId = PersistenceUtil.getSelectedVenueLocationId(this).takeIf { it > 0 }
        // zip emits only when all three succeed; any single failure skips drawing and shows the
        // error dialog.
        disposable.add(
            Single.zip(
                component.plansRepository().getVenuePlans(false, objectId, objectType).firstOrError(),
                component.productsRepository().getProducts(locationId, "", "PASS", PASSES_LIMIT, 1, true, objectId, objectType),
                component.userRepository().getAccountContracts()
            ) { plans, passes, contracts ->
                Triple(plans, passes.data.filterNotNull().map { ProductItem.fromQueryProductFragment(it.productFragment) }, ProductBuyActivity.ownAccount(contracts)?.accountId ?: "")
            }
                .observeOnMain()
                .subscribe({ (plans, passes, ownAccountId) ->
                    hideLoadingScreen(immediate = false)
                    // Without a loaded venue, prices are shown with a dollar sign.
                    val currency = APIVenueService.venue?.currencySymbol ?: "$"
                    fill(plansLayout, plans.map { plan ->
                        "${plan.name}\n" + getString(R.string.plans_passes_plan_price,
                            AppUtil.formatCurrencyTwoDecimal(currency, plan.price.toFloat()), plan.priceFrequency) to {
                            startActivity(PlanDetailActivity.getStartingIntent(this, plan, false, true, ownAccountId))
                        }
                    })
                    fill(passesLayout, passes.map { pass ->
                        "${pass.name}\n" + AppUtil.formatCurrencyTwoDecimal(currency, pass.price.toFloat()) to {
                            startActivity(ProductBuyActivity.getStartingIntent(this, pass, "", locationId, false, false))
                        }
                    })
                }, {
                    hideLoadingScreen(immediate = false)
                    ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok(), null, null)
                })
        )
    }

    private fun fill(layout: LinearLayout, rows: List<Pair<String, () -> Unit>>) {
        layout.removeAllViews()
        // An empty list gets a single placeholder row with no tap action.
        if (rows.isEmpty()) {
            layout.addView(TextView(this).apply { setText(R.string.plans_passes_none) })
        }
        rows.forEach { (text, open) ->
            layout.addView(TextView(this).apply {
                this.text = text
                setPadding(0, ROW_PADDING, 0, ROW_PADDING)
                setOnClickListener { open() }
            })
        }
    }
}
