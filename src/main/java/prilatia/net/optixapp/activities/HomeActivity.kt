/*
 * Home screen. It wires buttons to the member's other screens, and on each resume it either
 * attaches the feed fragment once a venue location is stored or opens location selection. The
 * selection screen is opened at most once per instance.
 */
package prilatia.net.optixapp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.feed.FeedFragment
import prilatia.net.optixapp.features.profile.MyProfileActivity
import prilatia.net.optixapp.features.reportIssue.ReportIssueActivity
import prilatia.net.optixapp.features.resourceAssignments.ui.ResourceAssignmentsActivity
import prilatia.net.optixapp.features.settings.SettingsActivity
import prilatia.net.optixapp.services.PlanAccountListService
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.ui.VenueLocationSelectionActivity

/**
 * The venue feed of the selected location, with a row of buttons to the member's other screens.
 */
class HomeActivity : GenericActivity() {

    /**
     * Set when the location screen is opened and never cleared, so returning without a choice
     * leaves the feed area empty.
     */
    private var locationSelectionShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, where GenericActivity reads it.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        supportActionBar?.setTitle(R.string.home_title)

        onClick(R.id.homeSettingsButton) { startActivity(SettingsActivity.getStartingIntent(this)) }
        onClick(R.id.homeProfileButton) { startActivity(Intent(this, MyProfileActivity::class.java)) }
        onClick(R.id.homeInvoicesButton) { OptixNavUtils.Payments.showInvoices(this) }
        onClick(R.id.homePlansButton) { PlanAccountListService.run(this) }
        onClick(R.id.homeLocationButton) { startActivity(Intent(this, VenueLocationSelectionActivity::class.java)) }
        onClick(R.id.homeReportIssueButton) { startActivity(Intent(this, ReportIssueActivity::class.java)) }
        onClick(R.id.homeAssignmentsButton) { startActivity(Intent(this, ResourceAssignmentsActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // The feed pages by the selected location, so it is shown only once a location is chosen.
        if (supportFragmentManager.findFragmentById(R.id.homeFeedContainer) == null) {
            // Only ids above zero count as a chosen location.
            if (PersistenceUtil.getSelectedVenueLocationId(this) > 0) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.homeFeedContainer, FeedFragment())
                    .commit()
            } else if (!locationSelectionShown) {
                locationSelectionShown = true
                startActivity(Intent(this, VenueLocationSelectionActivity::class.java))
            }
        }
    }

    private fun onClick(id: Int, action: () -> Unit) {
        // Each id must exist in activity_home, or the call fails on a null view.
        findViewById<View>(id).setOnClickListener { action() }
    }
}
