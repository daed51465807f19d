/*
 * Starts the app's screens from any Context. Home and login replace the whole task, so Back cannot
 * return to what was open before. The grouped helpers go through start, which adds NEW_TASK only
 * when the context is not an Activity. The onboarding step marks onboarding done before clearing
 * to Home. openChat takes an Activity, so it needs no flag.
 */
package prilatia.net.optixapp.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent

import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.features.connect.ChatActivity
import prilatia.net.optixapp.features.login.LoginActivity
import prilatia.net.optixapp.features.onboarding.OnboardingOverviewActivity
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.payments.ui.InvoiceListActivity
import prilatia.net.optixapp.venue.venueLocation.ui.VenueLocationProfileActivity

object OptixNavUtils {

    fun navigateToHomeAndClearStack(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK empties the task before Home starts, so Home becomes the
            // only screen in it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    fun navigateToLogin(context: Context) {
        context.startActivity(Intent(context, LoginActivity::class.java).apply {
            // Same clearing as Home, so after login the previous screens are gone.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    /**
     * A context that is not an Activity (the Application) has no task to start into.
     */
    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    object Payments {
        fun showInvoices(context: Context) {
            start(context, Intent(context, InvoiceListActivity::class.java))
        }
    }

    object Venue {
        fun showVenueLocationProfile(context: Context, locationId: Int) {
            start(context, VenueLocationProfileActivity.getStartingIntent(context, locationId))
        }
    }

    object OnBoarding {
        /**
         * Page 0 opens the onboarding overview; any later page means onboarding is finished.
         */
        fun nextOnBoardingPage(context: Context, page: Int, onBoardingAssets: OnBoardingAssets) {
            if (page == 0) {
                start(context, OnboardingOverviewActivity.getStartingIntent(context, onBoardingAssets))
            } else {
                // Any non-zero page, such as 1 or -1, comes here: onboarding is marked done first,
                // then Home replaces the task.
                PersistenceUtil.setOnBoardingDone(context, true)
                navigateToHomeAndClearStack(context)
            }
        }
    }

    object Connect {
        fun openChat(context: Activity, userId: Int, name: String, image: String?, isUser: Boolean, message: String) {
            // The context is an Activity, so the chat opens in the caller's task without NEW_TASK.
            context.startActivity(ChatActivity.getStartingIntent(context, userId, name, image, isUser, message))
        }
    }
}
