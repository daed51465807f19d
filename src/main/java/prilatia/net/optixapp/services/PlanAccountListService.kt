/*
 * One entry point for opening PaymentFlowActivity from any activity; the intent it starts carries
 * no extras.
 */
package prilatia.net.optixapp.services

import android.app.Activity
import android.content.Intent

import prilatia.net.optixapp.activities.PaymentFlowActivity

/**
 * Starts the flow that lists the plans and passes giving an allowance for
 * PaymentFlowActivity.selectedId / selectedType (set beforehand by the caller when known).
 */
object PlanAccountListService {
    @JvmStatic
    fun run(activity: Activity) {
        activity.startActivity(Intent(activity, PaymentFlowActivity::class.java))
    }
}
