package prilatia.net.optixapp.features.plans.plans

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MemberPlan

class PlanDetailActivity : GenericActivity() {
    companion object {
        // The first three keys are the ones PlanDetailViewModel reads.
        const val MEMBER_PLAN = "memberPlan"
        const val ON_BOARDING = "onBoarding"
        const val BUY_PLAN = "buyPlan"
        const val ACCOUNT_ID = "accountId"

        /**
         * accountId is the account the plan is for; empty when none is chosen yet.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, plan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean, accountId: String): Intent {
            return Intent(context, PlanDetailActivity::class.java).apply {
                putExtra(MEMBER_PLAN, plan as Parcelable)
                putExtra(ON_BOARDING, onBoarding)
                putExtra(BUY_PLAN, buyPlan)
                putExtra(ACCOUNT_ID, accountId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
