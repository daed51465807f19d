/*
 * Checks the plans-and-passes flow. PaymentFlowActivity lists plans and passes in two layouts, and
 * a plan row opens plan detail for the member's account. A pass row opens the buy screen, whose
 * purchase appends exactly one product sale. When selectedId and selectedType are set beforehand,
 * the flow lists only what grants access to that booking and clears selectedId.
 */
package prilatia.net.optixapp.plans

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.features.plans.plans.PlanDetailActivity
import prilatia.net.optixapp.features.products.ui.ProductBuyActivity
import prilatia.net.optixapp.testing.AppTest

class PlansAndPassesScreensTest : AppTest() {

    private fun rows(layout: ViewGroup) = (0 until layout.childCount).map { layout.getChildAt(it) as TextView }

    /**
     * Each row spans several lines, and only the first line, the name, is compared.
     */
    private fun names(layout: ViewGroup) = rows(layout).map { it.text.lines().first() }

    @Test
    fun plansAndPassesAreListedAndBuyingAPassAddsASale() {
        login()
        // Awaited so that locations are loaded before the flow screen is created.
        component.venueRepository().getLocations(true).await()
        val flow = Robolectric.buildActivity(PaymentFlowActivity::class.java).setup().get()
        val plans = flow.findViewById<LinearLayout>(R.id.plansLayout)
        val passes = flow.findViewById<LinearLayout>(R.id.passesLayout)
        // Only the passes layout is waited for, and the plans layout is read right after it.
        awaitUntil { passes.childCount > 0 }
        assertEquals(listOf("Hot Desk", "Dedicated Desk", "Flex 10"), names(plans))
        assertEquals(listOf("Day Pass", "5 Day Pass Pack"), names(passes))

        rows(plans).first().performClick()
        val detail = shadowOf(flow).nextStartedActivity
        // The detail intent carries the account to bill as a string extra, here 8001.
        assertEquals(PlanDetailActivity::class.java.name to "8001", detail.component?.className to detail.getStringExtra(PlanDetailActivity.ACCOUNT_ID))

        rows(passes).first().performClick()
        val buy = Robolectric.buildActivity(ProductBuyActivity::class.java, shadowOf(flow).nextStartedActivity).setup().get()
        val buyButton = buy.findViewById<Button>(R.id.buyButton)
        // The buy button stays disabled until the screen has loaded, so the wait comes before
        // reading the price.
        awaitUntil { buyButton.isEnabled }
        assertEquals("Total $5.75, charged to your account", buy.findViewById<TextView>(R.id.priceTextView).text.toString())
        val salesBefore = table("product_sales").size
        buyButton.performClick()
        awaitUntil { buy.isFinishing }
        val sales = table("product_sales")
        // Comparing with the count taken before the tap shows that exactly one sale was appended,
        // for product 501 and account 8001.
        assertEquals(salesBefore + 1, sales.size)
        assertEquals(501, sales.last()["product_id"].toString().toDouble().toInt())
        assertEquals(8001, sales.last()["account_id"].toString().toDouble().toInt())
    }

    @Test
    fun gettingAnAllowanceForABookingListsOnlyWhatGivesAccessToIt() {
        login()
        // These static fields, set before the activity is built, are the flow's filter input.
        PaymentFlowActivity.selectedId = "601"
        PaymentFlowActivity.selectedType = "BOOKING"
        val flow = Robolectric.buildActivity(PaymentFlowActivity::class.java).setup().get()
        val plans = flow.findViewById<LinearLayout>(R.id.plansLayout)
        val passes = flow.findViewById<LinearLayout>(R.id.passesLayout)
        awaitUntil { plans.childCount > 0 }
        assertEquals(listOf("Flex 10"), names(plans))
        // When nothing matches, the passes layout shows a single placeholder row.
        assertEquals(listOf(app.getString(R.string.plans_passes_none)), names(passes))
        // The flow clears selectedId after reading it, so a later flow is not filtered.
        assertEquals("", PaymentFlowActivity.selectedId)
    }
}
