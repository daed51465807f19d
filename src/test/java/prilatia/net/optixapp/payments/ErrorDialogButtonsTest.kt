/*
 * Checks that the positive button of a dialog built by ErrorInfoDialogUtil routes by error type.
 * It can open the payment method sheet, open the payment flow with a booking selected, or go to
 * login with the token cleared. The second test gets a real refusal by checking in a member who
 * has overdue invoices. It then shows that error in the same dialog and expects the invoice list
 * to open.
 */
package prilatia.net.optixapp.payments

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.features.login.LoginActivity
import prilatia.net.optixapp.features.payments.ui.InvoiceListActivity
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.features.reportIssue.ReportIssueActivity
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class ErrorDialogButtonsTest : AppTest() {

    @Test
    fun specialButtonsReachTheirTargets() {
        login()
        val activity = Robolectric.buildActivity(ReportIssueActivity::class.java).setup().get()
        // The helper reuses one activity, so each tap's started activity is taken off the shadow
        // queue before the next tap.
        fun tapPositive(type: ErrorType, extra: Map<String, Any?>? = null) {
            ErrorInfoDialogUtil(activity, ErrorInfo(ErrorOrigin.GRAPHQL, "Title", "Message", errorType = type, extraErrorInfo = extra), ErrorInfoDialogUtil.Ok())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            awaitUntil { true }
        }

        // extraErrorInfo carries ids as strings; the sheet gets member_id as the int 7001 and a
        // fixed list of two payout methods.
        tapPositive(ErrorType.REQUIRE_PAYMENT_METHOD, mapOf("member_id" to "7001", "team_id" to "0"))
        val sheet = activity.supportFragmentManager.findFragmentByTag(PaymentSelectionBottomSheetFragment.TAG)!!
        assertEquals(7001, sheet.requireArguments().getInt(PaymentSelectionBottomSheetFragment.MEMBER_ID))
        assertEquals(listOf("card", "checkout"), sheet.requireArguments().getStringArrayList(PaymentSelectionBottomSheetFragment.PAYOUT_METHODS))

        tapPositive(ErrorType.INSUFFICIENT_ALLOWANCE, mapOf("object_id" to "601", "object_type" to "BOOKING"))
        assertEquals(PaymentFlowActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The booking id and type land in static fields of PaymentFlowActivity, which the plans
        // tests also set and read.
        assertEquals("601" to "BOOKING", PaymentFlowActivity.selectedId to PaymentFlowActivity.selectedType)

        tapPositive(ErrorType.UNAUTHORIZED)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Besides opening login, the unauthorized path leaves no stored access token.
        assertTrue(APIAuthService.getAccessToken(app).isNullOrEmpty())
    }

    @Test
    fun theOverdueMembersCheckInIsRefusedAndItsButtonOpensTheInvoices() {
        login("sam@prilatia.test", "harbour-desk-2")
        // errorOf captures the failure of the awaited check-in so that its ErrorInfo can be shown
        // in a dialog.
        val refusal = errorOf { component.userRepository().checkIn(102, null).await() }
        assertEquals(ErrorType.OVERDUE_INVOICES, refusal.errorType)
        val activity = Robolectric.buildActivity(ReportIssueActivity::class.java).setup().get()
        ErrorInfoDialogUtil(activity, refusal, ErrorInfoDialogUtil.Ok())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The invoice list starts only after async work, so the queue is peeked until it is
        // non-empty.
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(InvoiceListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
