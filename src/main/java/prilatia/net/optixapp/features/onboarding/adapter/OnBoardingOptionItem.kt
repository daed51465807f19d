package prilatia.net.optixapp.features.onboarding.adapter

import prilatia.net.optixapp.features.onboarding.model.OnBoardingPageData

/**
 * A row of the onboarding overview list, showing one section.
 */
data class OnBoardingOptionItem(val pageData: OnBoardingPageData, val selected: Boolean)
