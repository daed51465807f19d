/*
 * Reads the selected venue's onboarding switches from Features and writes a debug summary of a
 * member's onboarding assets. Both checks ask Features.with(context) on every call and cache
 * nothing here, so they follow whatever venue features it holds at that moment.
 */
package prilatia.net.optixapp.features.onboarding

import android.content.Context
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import timber.log.Timber

/**
 * Onboarding requirements the selected venue sets through its features.
 */
object OnBoardingCheckUtil {
    /** Members must add a payment method during onboarding. */
    const val FEATURE_PAYMENT_METHOD_REQUIRED = "feature.payment_method_required"

    /** Members must choose a plan during onboarding. */
    const val FEATURE_PLAN_REQUIRED = "feature.plan_required"

    fun isPaymentRequired(context: Context): Boolean =
        Features.with(context).hasFeature(FEATURE_PAYMENT_METHOD_REQUIRED)

    fun isPlanRequired(context: Context): Boolean =
        Features.with(context).hasFeature(FEATURE_PLAN_REQUIRED)

    /**
     * Logs through Timber at debug level. Lists appear only as counts and the default payment
     * method only as present or absent, so no plan, card or property entries are written. The
     * placeholders must stay in step with the argument order, seventeen of each.
     */
    fun logOnBoardingDetails(assets: OnBoardingAssets) {
        Timber.d(
            "OnBoarding member %d (%s): admin=%b, teamSubscriptionId=%d, teamNoSubscription=%b, " +
                "paymentExempt=%d, plansRequired=%b, paymentMethodRequired=%b, plans=%d, memberPlans=%d, " +
                "allowances=%d, memberAllowances=%d, cards=%d, defaultCard=%b, publicGroups=%d, " +
                "privateGroups=%d, active=%b",
            assets.memberId,
            assets.memberStatus,
            assets.isAdmin,
            assets.teamSubscriptionId,
            assets.teamNoSubscription,
            assets.memberPaymentMethodExempt,
            assets.plansRequired,
            assets.paymentMethodRequired,
            assets.plans.size,
            assets.memberPlans.size,
            assets.allowances.size,
            assets.memberAllowances.size,
            assets.allCards.size,
            assets.defaultPaymentMethod != null,
            assets.publicCustomPropertyGroups.size,
            assets.privateCustomPropertyGroups.size,
            assets.activeOnBoarding
        )
    }
}
