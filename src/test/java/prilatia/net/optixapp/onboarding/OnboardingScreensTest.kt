/*
 * Drives the onboarding screens under Robolectric. A member logs in, the overview activity is
 * built from onboarding assets, and a plan or pass button is tapped. The confirmation activity it
 * starts is then built by hand from the captured intent. Results travel back by feeding those same
 * intents into receiveResult, so each screen gets its answer without a real activity stack. Checks
 * read both the rendered view text and rows of the backing tables, so a test passes only when the
 * screen and the stored state agree.
 */
package prilatia.net.optixapp.onboarding

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.features.onboarding.OnboardingOverviewActivity
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.onboarding.onBoardingPayment.AllowancePaymentConfirmationActivity
import prilatia.net.optixapp.features.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.features.plans.plans.PlanDetailActivity
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.PersistenceUtil

class OnboardingScreensTest : AppTest() {

    /** Logs in and loads the venue's locations, as the login screen does (the first, Harbour Street, becomes the selected one). */
    private fun loginAs(email: String, password: String) {
        login(email, password)
        // Awaited so that locations are loaded before the caller builds assets or opens a screen.
        component.venueRepository().getLocations(true).await()
    }

    /** Riley, with the profile fields onboarding requires filled in. */
    private fun loginRileyWithHerProfile() {
        loginAs("riley@prilatia.test", "harbour-desk-4")
        // Fills in the profile fields; without them the overview lists the profile sections as
        // required, as the first test shows.
        component.userRepository().updateUserInfo("Riley", "Park", "Auckland", "", "Park Photo", "Photographer").await()
        component.userRepository().setCustomProperty(1311, 7005, arrayListOf(2), arrayListOf("M")).await()
    }

    /** The assets the venue selector hands to onboarding. */
    private fun assets(): OnBoardingAssets = OnBoardingRequestManager(
        app, component.venueRepository(), component.userRepository(), component.paymentRepository(),
        component.plansRepository(), component.productsRepository()
    ).getOnBoardingAssets(false).await()

    /**
     * The default argument builds fresh assets on every call, so an overview built after a state
     * change sees the new data; setup() takes the activity through create, start and resume.
     */
    private fun overview(assets: OnBoardingAssets = assets()) =
        Robolectric.buildActivity(OnboardingOverviewActivity::class.java, OnboardingOverviewActivity.getStartingIntent(app, assets)).setup().get()

    /**
     * Walks the view tree depth first and collects every TextView's text in layout order; Buttons
     * are TextViews, so their labels are included, and any other leaf view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows the confirmation's list shows once the draft invoices are in. */
    private fun invoiceRows(activity: Activity): List<String> {
        // The adapter is set only once the draft invoices arrive, so the wait has to come before
        // measuring.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { list.adapter != null }
        // A RecyclerView creates its row views only during layout, so a fixed 480 by 2000 pixel
        // pass is forced here; rows that would fall below 2000 pixels are not in the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return texts(list)
    }

    /** Taps the overview's plan or pass whose label starts with the name; returns the screen it opens. */
    private fun choose(overview: OnboardingOverviewActivity, name: String): ShadowActivity.IntentForResult {
        // Only Button children are considered, and first throws when no label starts with the
        // name, which fails the test at the tap.
        val options = overview.findViewById<LinearLayout>(R.id.optionsLayout)
        (0 until options.childCount).map { options.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text.startsWith(name) }.performClick()
        // The overview starts the confirmation for a result; the captured intent both builds that
        // activity and is the key for sending its result back.
        return shadowOf(overview).nextStartedActivityForResult
    }

    /**
     * Numeric columns come back as Double, so the ids are truncated to Int before comparing; an
     * empty list means the account has no row for that template.
     */
    private fun accountPlans(accountId: Int, templateId: Int) = table("account_plans").filter {
        (it["account_id"] as Double).toInt() == accountId && (it["plan_template_id"] as Double).toInt() == templateId
    }

    /** Riley has no card: subscribing opens the payment method sheet, and the purchase follows the gateway's answer. */
    private fun subscribeAddingAPaymentMethod(confirmation: AppCompatActivity) {
        // With no stored card, subscribing opens the sheet asynchronously, so the fragment is
        // polled by tag until its view exists.
        confirmation.findViewById<Button>(R.id.subscribeButton).performClick()
        var sheet: PaymentSelectionBottomSheetFragment? = null
        awaitUntil {
            sheet = confirmation.supportFragmentManager.findFragmentByTag(PaymentSelectionBottomSheetFragment.TAG) as PaymentSelectionBottomSheetFragment?
            sheet?.view != null
        }
        // The sheet holds one button per method; the one labelled card is tapped, and first fails
        // if the sheet offers none.
        val methods = sheet!!.requireView().findViewById<LinearLayout>(R.id.methodsLayout)
        (0 until methods.childCount).map { methods.getChildAt(it) as Button }.first { it.text == "card" }.performClick()
        val gateway = shadowOf(confirmation).nextStartedActivityForResult
        // The request code ties the gateway's answer back to the sheet's add-method flow, and the
        // confirmation must still be open while it waits.
        assertEquals(PaymentSelectionBottomSheetFragment.REQUEST_ADD_PAYMENT_METHOD, gateway.requestCode)
        assertFalse(confirmation.isFinishing)

        // The stand-in gateway declines every card; a real one answers RESULT_OK once it has stored the method.
        shadowOf(confirmation).receiveResult(gateway.intent, Activity.RESULT_OK, null)
        // The confirmation finishes itself once the purchase step is over; callers then read its
        // result code and the stored rows.
        awaitUntil { confirmation.isFinishing }
    }

    @Test
    fun overviewListsSectionStatusesAndWillNotFinishWithRequiredOnesMissing() {
        // Logged in without the profile fields, so every required section is still open.
        loginAs("riley@prilatia.test", "harbour-desk-4")
        val overview = overview()
        // The sections render in this fixed order with their status, and payment method is the
        // only optional one.
        assertEquals(
            listOf("Profile details: required", "More about you: required", "Plan or pass: required", "Payment method: optional"),
            texts(overview.findViewById(R.id.sectionsLayout))
        )
        overview.findViewById<Button>(R.id.finishButton).performClick()
        // With required sections missing, finish shows a toast and starts no activity.
        assertEquals(app.getString(R.string.OnboardingOverview_requirements_missing), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(overview).nextStartedActivity)
    }

    @Test
    fun choosingAPlanShowsItsDraftInvoiceAndSubscribingAfterAddingAPaymentMethodLetsOnboardingFinish() {
        loginRileyWithHerProfile()
        val overview = overview()
        val started = choose(overview, "Hot Desk")
        // A plan opens the plan confirmation, while a pass opens the allowance confirmation, as
        // the pass test shows.
        assertEquals(PlanPaymentConfirmationActivity::class.java.name, started.intent.component?.className)

        val confirmation = Robolectric.buildActivity(PlanPaymentConfirmationActivity::class.java, started.intent).setup().get()
        val rows = invoiceRows(confirmation)
        // Worked numbers: tax at 15% of $250.00 is $37.50, which gives the $287.50 total; the rows
        // are passed as the message so a failure shows what did render.
        assertTrue(rows.toString(), rows.containsAll(listOf("Selected plan", "Hot Desk", "$250.00", "Tax (15% on $250)", "$287.50")))

        subscribeAddingAPaymentMethod(confirmation)
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).resultCode)
        // single() fails on zero or duplicate rows, so account 8007 must hold exactly one plan
        // from template 401, and it must be active.
        assertEquals("ACTIVE", accountPlans(8007, 401).single()["status"])

        // The overview learns of the purchase only when the confirmation's result is fed back to
        // it under the same intent.
        shadowOf(overview).receiveResult(started.intent, Activity.RESULT_OK, null)
        awaitUntil { "Plan or pass: done" in texts(overview.findViewById(R.id.sectionsLayout)) }
        overview.findViewById<Button>(R.id.finishButton).performClick()
        // Finishing opens the home screen and records onboarding as done in persistence.
        awaitUntil { shadowOf(overview).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
        assertTrue(PersistenceUtil.isOnBoardingDone(app))
    }

    @Test
    fun aCancelledConfirmationDoesNotLetOnboardingFinish() {
        loginRileyWithHerProfile()
        val overview = overview()
        // A cancelled result leaves the plan section required, so finish is refused just as when
        // nothing was chosen.
        shadowOf(overview).receiveResult(choose(overview, "Dedicated Desk").intent, Activity.RESULT_CANCELED, null)
        overview.findViewById<Button>(R.id.finishButton).performClick()
        assertEquals(app.getString(R.string.OnboardingOverview_requirements_missing), ShadowToast.getTextOfLatestToast())
        assertFalse(PersistenceUtil.isOnBoardingDone(app))
    }

    @Test
    fun passConfirmationBuysThePass() {
        loginAs("riley@prilatia.test", "harbour-desk-4")
        val started = choose(overview(), "Day Pass")
        assertEquals(AllowancePaymentConfirmationActivity::class.java.name, started.intent.component?.className)

        val confirmation = Robolectric.buildActivity(AllowancePaymentConfirmationActivity::class.java, started.intent).setup().get()
        // A pass shows its label and price; no tax row is checked here.
        assertTrue(invoiceRows(confirmation).containsAll(listOf("Selected pass", "Day Pass", "$25.00")))
        subscribeAddingAPaymentMethod(confirmation)
        // A pass purchase is stored as a product sale for product 501 and account 8007, not as an
        // account plan.
        assertTrue(table("product_sales").any { (it["product_id"] as Double).toInt() == 501 && (it["account_id"] as Double).toInt() == 8007 })
    }

    @Test
    fun aMemberWhoAlreadyHasAPlanIsToldSoAndNotSubscribedAgain() {
        // This member already holds an allowance, so the confirmation refuses to subscribe and
        // shows a dialog instead.
        loginAs("sam@prilatia.test", "harbour-desk-2")
        val started = choose(overview(), "Hot Desk")
        val confirmation = Robolectric.buildActivity(PlanPaymentConfirmationActivity::class.java, started.intent).setup().get()
        // Called only to wait until the invoice rows have loaded before subscribe is tapped.
        invoiceRows(confirmation)
        confirmation.findViewById<Button>(R.id.subscribeButton).performClick()
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.PaymentConfirmation_has_allowance_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(accountPlans(8002, 401).isEmpty())
    }

    @Test
    fun confirmationsWithNothingSelectedDoNotSubscribe() {
        loginAs("sam@prilatia.test", "harbour-desk-2")
        val assets = assets()
        // Both screens are opened through getStartingIntent rather than the overview's buttons,
        // and each must refuse to subscribe with its own toast.
        val plan = assets.plans.first()
        val planScreen = Robolectric.buildActivity(PlanPaymentConfirmationActivity::class.java,
            PlanPaymentConfirmationActivity.getStartingIntent(app, plan, assets)).setup().get()
        planScreen.findViewById<Button>(R.id.subscribeButton).performClick()
        assertEquals(app.getString(R.string.PaymentConfirmation_no_plan), ShadowToast.getTextOfLatestToast())

        val passScreen = Robolectric.buildActivity(AllowancePaymentConfirmationActivity::class.java,
            AllowancePaymentConfirmationActivity.getStartingIntent(app, assets)).setup().get()
        passScreen.findViewById<Button>(R.id.subscribeButton).performClick()
        assertEquals(app.getString(R.string.PaymentConfirmation_no_pass), ShadowToast.getTextOfLatestToast())

        // Neither refusal may write an active plan or any sale for account 8002.
        assertTrue(table("account_plans").none { (it["account_id"] as Double).toInt() == 8002 && it["status"] == "ACTIVE" })
        assertTrue(table("product_sales").none { (it["account_id"] as Double).toInt() == 8002 })
    }

    @Test
    fun planDetailShowsThePlanAndHostAndSubscribesTheChosenAccount() {
        loginAs("sam@prilatia.test", "harbour-desk-2")
        val plan = component.plansRepository().getVenuePlans(false).await().first { it.name == "Flex 10" }
        // The last argument is the account id, as a string, that the screen resolves into its
        // billing line.
        val detail = Robolectric.buildActivity(PlanDetailActivity::class.java,
            PlanDetailActivity.getStartingIntent(app, plan, false, true, "8002")).setup().get()
        assertEquals("Flex 10", detail.findViewById<TextView>(R.id.nameTextView).text.toString())
        // The account and host lines fill in asynchronously, so each is waited for rather than
        // read at once.
        awaitUntil { detail.findViewById<TextView>(R.id.accountTextView).text.toString() == "Billed to: Sam Lee" }
        awaitUntil { detail.findViewById<TextView>(R.id.hostTextView).text.toString() == "Host at Harbour Street: Hana Host" }

        detail.findViewById<Button>(R.id.subscribeButton).performClick()
        // Subscribing on the detail screen starts the plan confirmation for a result after some
        // async work, so the queue is peeked until the intent appears.
        awaitUntil { shadowOf(detail).peekNextStartedActivityForResult() != null }
        val started = shadowOf(detail).nextStartedActivityForResult
        val confirmation = Robolectric.buildActivity(PlanPaymentConfirmationActivity::class.java, started.intent).setup().get()
        // Worked numbers: $120.00 plus 15% tax ($18.00) gives $138.00.
        assertTrue(invoiceRows(confirmation).containsAll(listOf("Flex 10", "$120.00", "$138.00")))
        // This account subscribes with no payment sheet step, and the confirmation finishes on its
        // own.
        confirmation.findViewById<Button>(R.id.subscribeButton).performClick()
        awaitUntil { confirmation.isFinishing }
        assertEquals("ACTIVE", accountPlans(8002, 403).single()["status"])

        // Feeding RESULT_OK back makes the detail screen finish at once, with no wait needed.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun planDetailWithNoAccountToBillDoesNotSubscribe() {
        loginAs("sam@prilatia.test", "harbour-desk-2")
        val plan = component.plansRepository().getVenuePlans(false).await().first { it.name == "Flex 10" }
        val detail = Robolectric.buildActivity(PlanDetailActivity::class.java,
            PlanDetailActivity.getStartingIntent(app, plan, false, true, "9999")).setup().get()
        awaitUntil { detail.findViewById<TextView>(R.id.accountTextView).text.toString() == "No account to bill" }
        detail.findViewById<Button>(R.id.subscribeButton).performClick()
        assertEquals(app.getString(R.string.PlanDetail_choose_account), ShadowToast.getTextOfLatestToast())
        assertTrue(accountPlans(8002, 403).isEmpty())
    }
}
