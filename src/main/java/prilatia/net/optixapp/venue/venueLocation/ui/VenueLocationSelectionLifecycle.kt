/*
 * Defines the contract between the location selection screen and its view model. The view model
 * drives the loading, list and error display, and reports a chosen location back through
 * locationSelected.
 */
package prilatia.net.optixapp.venue.venueLocation.ui

import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface VenueLocationSelectionLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showVenueLocationsList(items: ArrayList<VenueLocationSelectionViewModel.NetworkItem>)
        fun locationSelected(venueId: Int, locationId: Int)
        fun showError(error: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getVenueInfo()
        fun selectedVenueLocation(venueId: Int, locationId: Int)
    }
}
