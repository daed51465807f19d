/*
 * Shows a modal error dialog as soon as an instance is built, after logging the error as
 * GENERIC_ERROR_LOG along with the activity's class name. The error type decides the buttons. Auth
 * errors, a missing payment method, too little allowance and overdue invoices each get fixed
 * buttons, and any other type uses the caller's positive and negative Button. A Retry button is
 * added when the error allows a retry and an action is given. Dismissing the dialog hides the
 * activity's loading screen.
 */
package prilatia.net.optixapp.utilities.errorHandling

import android.app.AlertDialog
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.features.payments.ui.PaymentSelectionBottomSheetFragment
import prilatia.net.optixapp.features.products.ui.ProductBuyActivity
import prilatia.net.optixapp.services.PlanAccountListService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents

/**
 * For the four special error types, positiveButton and negativeButton are ignored and fixed
 * buttons are shown instead.
 */
class ErrorInfoDialogUtil(
    activity: GenericActivity,
    errorInfo: ErrorInfo,
    positiveButton: Button?,
    negativeButton: Button? = null,
    actionIfRetry: Runnable? = null
) {

    init {
        AmplitudeAnalytics.trackError(activity, LogEvents.GENERIC_ERROR_LOG, errorInfo, activity::class.java.simpleName)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(errorInfo.title)
        builder.setMessage(errorInfo.message)

        // Both auth error types give one button that logs the user out, with no Cancel.
        if (errorInfo.errorType == ErrorType.UNAUTHORIZED
            || errorInfo.errorType == ErrorType.GRAPH_AUTHENTICATION
        ) {
                builder.setPositiveButton("Login again") { _, _ ->
                    activity.logout()
                }
        } else if (errorInfo.errorType == ErrorType.REQUIRE_PAYMENT_METHOD) {
                builder.setPositiveButton("Add") { _, _ ->
                    APIVenueService.venue?.let {
                        // A missing member_id or team_id falls back to an empty string before it
                        // is passed to AppUtil.parseStringToInt.
                        val memberId = AppUtil.parseStringToInt((errorInfo.extraErrorInfo?.get("member_id") ?: "") as String)
                        val teamId = AppUtil.parseStringToInt((errorInfo.extraErrorInfo?.get("team_id") ?: "") as String)
                        PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
                            activity = activity,
                            title = "Choose a payment method",
                            payoutMethods = it.payoutGateway.payoutMethods,
                            memberId = memberId,
                            teamId = teamId,
                            venueId = it.venueId
                        )
                    }
                }
                builder.setNegativeButton("Cancel") { _, _ ->
                }
        } else if(errorInfo.errorType == ErrorType.INSUFFICIENT_ALLOWANCE) {
                builder.setPositiveButton("Get allowance") { _, _ ->
                    errorInfo.extraErrorInfo?.let {
                        // Both keys are needed. Otherwise the selection already held in
                        // PaymentFlowActivity is left as it was.
                        if (it.containsKey("object_id") && it.containsKey("object_type")) {
                            PaymentFlowActivity.selectedId = (it["object_id"] ?: "") as String
                            PaymentFlowActivity.selectedType = (it["object_type"] ?: "") as String
                        }
                    }
                    // The plan account list is opened whether or not a selection was stored.
                    PlanAccountListService.run(activity)

                }
                // Cancel closes the screen only when it is a ProductBuyActivity; on other screens
                // it just dismisses the dialog.
                builder.setNegativeButton("Cancel") { _, _ ->
                    if (activity is ProductBuyActivity) {
                        activity.finish()
                    }
                }
        } else if(errorInfo.errorType == ErrorType.OVERDUE_INVOICES) {
                builder.setPositiveButton("Go to invoices") { _, _ ->
                    OptixNavUtils.Payments.showInvoices(activity)
                }
                builder.setNegativeButton("Cancel") { _, _ ->
                }
        } else {
                // A null Button means that slot is left empty, so the dialog can end up with no
                // positive or negative button.
                if(positiveButton != null) {
                    builder.setPositiveButton(positiveButton.label) { _, _ ->
                        positiveButton.action.run()
                    }
                }
                if(negativeButton != null) {
                    builder.setNegativeButton(negativeButton.label) { _, _ ->
                        negativeButton.action.run()
                    }
                }
        }

        // The Retry button is added on top of whatever the type-specific branch set, for any error
        // type.
        if(errorInfo.canRetry() && actionIfRetry != null) {
            builder.setNeutralButton("Retry") { _, _ ->
                actionIfRetry.run()
            }
        }

        val dialog = builder.create().apply {
            // show() runs before the styling below, because AlertDialog builds its window content
            // and buttons only when it is shown. Before that, the message view and getButton
            // results would not exist.
            show()
            // The user cannot close the dialog with Back or by tapping outside it, so one of its
            // buttons must be used.
            setCancelable(false)
            setCanceledOnTouchOutside(false)

            setOnDismissListener {
                activity.hideLoadingScreen(false)
            }
            window?.setBackgroundDrawableResource(R.color.white)
            val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
            // Copies the current attributes so that only the width changes.
            params.copyFrom(window!!.attributes)
            params.width = AppUtil.getMaterialDialogSize(activity)
            window!!.attributes = params

            // The message view can be found because setMessage was always called on the builder.
            findViewById<TextView>(android.R.id.message)!!.setTextColor(ContextCompat.getColor(activity, R.color.black_secondary))
            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        }
    }

    /**
     * A label and an action for one dialog button. The subclasses below cover common cases.
     */
    open class Button(val label: String, val action: Runnable)
    /**
     * Its empty action means tapping OK only dismisses the dialog.
     */
    class Ok : Button("OK", {}) {}
    /**
     * Shows an OK label that runs the given action before the dialog closes.
     */
    class OkWithAction(action: Runnable) : Button("OK", action)
    /**
     * Its empty action means tapping Cancel only dismisses the dialog.
     */
    class Cancel : Button("Cancel", {})
}
