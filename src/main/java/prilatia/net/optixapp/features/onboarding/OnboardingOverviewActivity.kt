package prilatia.net.optixapp.features.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets

class OnboardingOverviewActivity : GenericActivity() {
    companion object {
        /**
         * The key OnboardingOverviewViewModel.initState reads the assets from.
         */
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets): Intent {
            return Intent(context, OnboardingOverviewActivity::class.java).putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
