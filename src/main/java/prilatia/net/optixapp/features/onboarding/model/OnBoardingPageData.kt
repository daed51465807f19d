/*
 * Builds the ordered list of onboarding sections for the overview screen, marking each as required
 * or done. The builder reads the venue's required profile fields from VenueSettings and everything
 * else from OnBoardingAssets. The done flags come from the static checks on OnBoardingAssets.
 * Sections always appear in the same order: profile details, custom properties, the plan when
 * there is one, then payment method.
 */
package prilatia.net.optixapp.features.onboarding.model

import android.content.Context

import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.dataModels.UserDetail

/**
 * One section of the onboarding overview, with whether the venue requires it and whether the
 * member has completed it.
 */
data class OnBoardingPageData(
    val section: Section,
    val title: String,
    val required: Boolean,
    val done: Boolean
) {
    /**
     * Identifies the step a row stands for; the builder adds them in declaration order, with PLAN
     * the only one that can be left out.
     */
    enum class Section {
        PROFILE_DETAILS,
        CUSTOM_PROPERTIES,
        PLAN,
        PAYMENT_METHOD
    }

    companion object {
        /**
         * The profile sections are always listed; the plan section only when the venue offers
         * plans or passes.
         */
        @JvmStatic
        fun buildOnBoardingPageData(context: Context, assets: OnBoardingAssets): ArrayList<OnBoardingPageData> {
            val pages = arrayListOf<OnBoardingPageData>()
            val requiredFields = VenueSettings.with(context).requiredProfileFields()

            // Required when any venue-required field is a public or private user detail field.
            // Done only when both isUserDetailSet checks pass; they differ only in their first
            // flag.
            pages.add(
                OnBoardingPageData(
                    Section.PROFILE_DETAILS,
                    "Profile details",
                    requiredFields.any { it in UserDetail.PUBLIC_FIELDS || it in UserDetail.PRIVATE_FIELDS },
                    OnBoardingAssets.isUserDetailSet(context, assets, true, false, assets.memberStatus) &&
                            OnBoardingAssets.isUserDetailSet(context, assets, false, false, assets.memberStatus)
                )
            )

            // Public and private groups are pooled, and a group whose properties are null adds
            // nothing. With no groups the section is still listed, just not required.
            val properties = (assets.publicCustomPropertyGroups + assets.privateCustomPropertyGroups)
                .flatMap { it.properties ?: arrayListOf() }
            pages.add(
                OnBoardingPageData(
                    Section.CUSTOM_PROPERTIES,
                    "More about you",
                    properties.any { it.isRequired },
                    OnBoardingAssets.arePublicCustomPropertyGroupsReady(assets, false) &&
                            OnBoardingAssets.arePrivateCustomPropertyGroupsReady(assets, false)
                )
            )

            // For example, no plans but one allowance still adds the section. With both empty it
            // is skipped and the list has three entries.
            if (assets.plans.isNotEmpty() || assets.allowances.isNotEmpty()) {
                pages.add(
                    OnBoardingPageData(
                        Section.PLAN,
                        "Plan or pass",
                        assets.plansRequired,
                        OnBoardingAssets.isPlanSet(assets)
                    )
                )
            }

            // The payment method section is always listed, and always last.
            pages.add(
                OnBoardingPageData(
                    Section.PAYMENT_METHOD,
                    "Payment method",
                    assets.paymentMethodRequired,
                    OnBoardingAssets.isPaymentMethodSet(assets)
                )
            )
            return pages
        }
    }
}
