/*
 * Shows one venue location's details in a single screen load. The activity first looks the
 * location up in the repository's cached data and falls back to a server fetch when that lookup
 * finishes empty. It then fills four text views from the result, or shows an error dialog if
 * either lookup fails. The loading screen is up from the start of onCreate until one of the two
 * subscribe callbacks takes it down.
 */
package prilatia.net.optixapp.venue.venueLocation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * A location's name, address, opening hours and host. Locations of the member's venue come from
 * its cached list; any other location (e.g. of a venue the member asked to join) from the server.
 */
class VenueLocationProfileActivity : GenericActivity() {
    companion object {
        const val LOCATION_ID = "location_id"

        @JvmStatic
        fun getStartingIntent(context: Context, locationId: Int): Intent {
            return Intent(context, VenueLocationProfileActivity::class.java).putExtra(LOCATION_ID, locationId)
        }
    }

    /**
     * Holds the single lookup subscription so that onDestroy can cancel it.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_location_profile)
        setupDefaultToolbar(R.string.location_profile_title)

        // The id is -1 when the extra is absent, and that value is passed to both lookups as it
        // is.
        val locationId = intent.getIntExtra(LOCATION_ID, -1)
        val venueRepository = getAppComponent().venueRepository()
        showLoadingScreen()
        // The cached lookup ending empty switches to the server stream. firstOrError takes that
        // stream's first location and fails if the stream completes without one. The result is
        // observed on the main thread because both callbacks touch views.
        disposable.add(
            venueRepository.getVenueLocation(locationId)
                .switchIfEmpty(venueRepository.getVenueLocationFromServer(locationId).firstOrError())
                .observeOnMain()
                .subscribe({
                    hideLoadingScreen(immediate = false)
                    show(it)
                }, {
                    hideLoadingScreen(immediate = false)
                    ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok(), null, null)
                })
        )
    }

    override fun onDestroy() {
        // Clearing here keeps a late result from writing into the views of a destroyed activity.
        disposable.clear()
        super.onDestroy()
    }

    private fun show(location: VenueLocation) {
        findViewById<TextView>(R.id.nameTextView).text = location.name
        // A null address is shown as an empty line rather than the text "null".
        findViewById<TextView>(R.id.addressTextView).text = location.address ?: ""
        // Each opening-hours entry becomes one formatted row, joined by newlines, so three entries
        // give three lines.
        findViewById<TextView>(R.id.hoursTextView).text = location.hours.joinToString("\n") {
            getString(R.string.location_profile_hours_row, it.day, it.open, it.close)
        }
        findViewById<TextView>(R.id.hostTextView).text =
            getString(R.string.location_profile_host, AppUtil.formatUserName(location.host.name, location.host.surname))
    }
}
