/*
 * Lists locations and lets the member pick one. The view model loads the venue data and hands it
 * to showVenueLocationsList. That method keeps the items and rebuilds the list layout by hand, one
 * TextView per venue header and per location. A tap goes back to the view model, which may switch
 * venue, and it reports through locationSelected. That callback stores the selection and closes
 * with RESULT_OK, or raises an alert when the repository's venue is not the chosen one. The view
 * model must be attached before getVenueInfo and detached in onDestroy.
 */
package prilatia.net.optixapp.venue.venueLocation.ui

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * The venue's locations, or every venue of the network with its locations; choosing one makes it
 * the selected location, switching venue first when it belongs to another venue of the network.
 */
class VenueLocationSelectionActivity : GenericActivity(), VenueLocationSelectionLifecycle.View {

    private lateinit var viewModel: VenueLocationSelectionLifecycle.ViewModel
    private lateinit var venueRepository: VenueRepository
    private lateinit var locationsLayout: LinearLayout
    /**
     * Kept from the last list so that locationSelected can find a venue's name by its id.
     */
    private var items: List<VenueLocationSelectionViewModel.NetworkItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_location_selection)
        setupDefaultToolbar(R.string.location_selection_title)
        locationsLayout = findViewById(R.id.locationsLayout)

        val component = getAppComponent()
        venueRepository = component.venueRepository()
        viewModel = VenueLocationSelectionViewModel(PrilatiaApplication.instance(this), venueRepository,
            component.userRepository(), component.authManager())
        // The view must be attached before the load starts, since the load's callbacks are
        // delivered to it.
        viewModel.onViewAttached(this)
        viewModel.getVenueInfo()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The loading screen receives the opposite of animation, so a refresh without animation
        // passes true.
        if (refreshing) showLoadingScreen(!animation) else hideLoadingScreen(immediate = false)
    }

    override fun showVenueLocationsList(items: ArrayList<VenueLocationSelectionViewModel.NetworkItem>) {
        this.items = items
        // Old rows are removed first, so a second delivery replaces the list instead of appending
        // to it.
        locationsLayout.removeAllViews()
        val selectedLocationId = PersistenceUtil.getSelectedVenueLocationId(this)
        items.forEach { item ->
            if (items.size > 1) {
                locationsLayout.addView(TextView(this).apply {
                    text = item.venue.name
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, ROW_PADDING, 0, 0)
                })
            }
            item.venueLocations.forEach { location ->
                val selected = item.venue.venueId == venueRepository.venueId && location.locationId == selectedLocationId
                locationsLayout.addView(TextView(this).apply {
                    // listOfNotNull drops a null address, so such a row shows only its name line.
                    text = listOfNotNull(
                        if (selected) "${location.name} ${getString(R.string.location_selection_selected)}" else location.name,
                        location.address
                    ).joinToString("\n")
                    setPadding(0, ROW_PADDING, 0, ROW_PADDING)
                    // Each row captures its own venue and location ids for the view model.
                    setOnClickListener { viewModel.selectedVenueLocation(item.venue.venueId, location.locationId) }
                })
            }
        }
    }

    override fun locationSelected(venueId: Int, locationId: Int) {
        // After a switch the view model puts the previous venue back when the member does not
        // belong to the chosen one; its location is then not selectable.
        if (venueRepository.venueId != venueId) {
            // Falls back to an empty name if the venue is not among the items.
            val venueName = items.firstOrNull { it.venue.venueId == venueId }?.venue?.name ?: ""
            Dialogs.DialogCreator(this)
                .alert(getString(R.string.location_selection_not_member_title),
                    getString(R.string.location_selection_not_member, venueName))
                .withPositive(getString(android.R.string.ok)) { _, _ -> }
                .show()
            return
        }
        // Runs only when the venue matches. The selection is stored, and the caller receives
        // RESULT_OK before the screen closes.
        venueRepository.selectVenueLocation(locationId)
        setResult(RESULT_OK)
        finish()
    }

    override fun showError(error: ErrorInfo) {
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }

    companion object {
        /**
         * Raw pixels, because setPadding takes pixel values.
         */
        private const val ROW_PADDING = 24
    }
}
