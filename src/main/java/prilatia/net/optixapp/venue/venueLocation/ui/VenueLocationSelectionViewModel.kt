/*
 * Loads the venues and locations a user can pick from and handles their choice. getVenueInfo
 * builds a list of NetworkItem rows, one per venue from the venue network, or a single row for the
 * current venue, and hands it to the attached view. selectedVenueLocation compares the chosen
 * venue with the current one. If they match, it only notifies the view. Otherwise switchVenue
 * changes the repository's venue id, re-checks the user's status, may update the stored member id
 * and reloads full venue info. All requests share one CompositeDisposable that is cleared on
 * detach, so onViewAttached must run before loading for results to reach a view.
 */
package prilatia.net.optixapp.venue.venueLocation.ui

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

class VenueLocationSelectionViewModel(private val app: PrilatiaApplication,
                                      val venueRepository: VenueRepository,
                                      val userRepository: UserRepository,
                                      val authManager: AuthManager
) : VenueLocationSelectionLifecycle.ViewModel {

    /**
     * Nullable so that every callback can use ?. and results arriving after detach are dropped.
     */
    private var view: VenueLocationSelectionLifecycle.View? = null

    private val disposable = CompositeDisposable()

    /**
     * Replaced with the latest list each time getVenueInfo succeeds.
     */
    private var locationItems = ArrayList<NetworkItem>()

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback is not a
        // VenueLocationSelectionLifecycle.View.
        view = callback as VenueLocationSelectionLifecycle.View
    }

    override fun getVenueInfo() {
        // Refreshing is switched on before the request; both the success path and handleErrors
        // switch it off with (false, false).
        view?.showRefreshing(true, false)
        //a network lists the locations of all its venues, otherwise only the current venue's locations are listed
        disposable.addAll(
                venueRepository.getVenue(false)
                        .flatMap {
                             // isNetwork is read when the venue emits, not when the chain is
                             // built.
                             when (venueRepository.isNetwork) {
                                 true -> {
                                     getVenueNetwork()
                                 }
                                 else -> {
                                 getVenueLocation(it)
                                 }
                             }
                        }
                        .withDefaultThreading()
                        .subscribe({
                            view?.showRefreshing(false, false)
                            locationItems = it
                            view?.showVenueLocationsList(it)
                        }, {
                            handleErrors(it)
                        })
        )
    }

    override fun onViewDetached() {
        view = null
        // clear() disposes pending requests but leaves the container usable, so a later attach can
        // start new loads.
        disposable.clear()
    }

    override fun selectedVenueLocation(venueId: Int, locationId: Int) {
        disposable.add(
                venueRepository.getVenue(false)
                        .subscribe({
                            when (it.venueId == venueId) {
                                true -> {
                                    //location selected is for the same venue
                                    AmplitudeAnalytics.trackEvent(app, LogEvents.VENUE_LOCATION_SELECTION_SCREEN_SWITCH_LOCATION)
                                    view?.locationSelected(venueId, locationId)
                                }
                                else -> {
                                    //venue selected is for a different venue
                                    AmplitudeAnalytics.trackEvent(app, LogEvents.VENUE_LOCATION_SELECTION_SCREEN_SWITCH_VENUE)
                                     switchVenue(venueId, locationId)
                                }
                            }
                        }, {
                            handleErrors(it)
                        })
        )
    }

    private fun switchVenue(venueId: Int, locationId: Int){
        var status = LoginUserStatus()
        // Kept so that the previous venue can be restored if the membership check fails.
        val pastVenueId = venueRepository.venueId
        // Changed before the requests are built, so the user-status lookup and the reload see the
        // new venue id.
        venueRepository.venueId = venueId
        view?.showRefreshing(true, true)
        //get member id for new venue:
        disposable.add(
                //refresh full venue info:
                userRepository.getUser()
                .flatMap {
                        userRepository.getUserStatusByEmail(status, it.get()?.email ?: "")
                }.flatMap { loginUserStatus ->
                    overrideMemberId(loginUserStatus)
                    // If the status or userStatus is null, the new venue id is kept.
                    if (loginUserStatus?.userStatus != null && !loginUserStatus.userStatus!!.isValidOrganizationMember()) {
                        //not a member of the venue set the venue back to the past venue id
                        venueRepository.venueId = pastVenueId
                    }
                    // Reloads with whichever venue id is set now, either the new one or the
                    // restored one.
                    venueRepository.getFullVenueInfo(true)
                }
                .withDefaultThreading()
                .subscribe({
                    view?.showRefreshing(false, false)
                    // The view receives the requested ids even when the venue id was restored
                    // above.
                    view?.locationSelected(venueId, locationId)

                }, {
                    handleErrors(it)
                })
        )
    }

    private fun getVenueNetwork(): Flowable<ArrayList<NetworkItem>> {
        return venueRepository.getVenueNetwork().map {
            val venueArray = ArrayList<NetworkItem>()
            // Infos without a venue are skipped and produce no row.
            it.venueInfos.forEach { networkVenueinfo ->
                var isSelected = false
                if (networkVenueinfo.venue != null) {
                    networkVenueinfo.locations.forEach { location ->
                        if (!isSelected && location.locationId == VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1) {
                           isSelected = true
                        }
                    }
                    venueArray.add(NetworkItem(networkVenueinfo.venue, networkVenueinfo.locations, isSelected))
                }
            }
            venueArray
        }.toFlowable()
    }

    private fun getVenueLocation(venue: Venue?): Flowable<ArrayList<NetworkItem>> {
        return venueRepository.getLocations(true)
                .map {
                    val venueArray = ArrayList<NetworkItem>()
                    // Always a single row marked selected. A null venue or a null location list
                    // throws here.
                    venueArray.add(NetworkItem(venue!!, it!!, true))
                    venueArray
                }
    }
    /**
     * venueLocations and isSelectedNetwork are var, so holders of an item can change them after it
     * is built.
     */
    class NetworkItem(val venue: Venue, var venueLocations: List<VenueLocation>, var isSelectedNetwork: Boolean) {
    }

    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        val id = loginUserStatus?.userStatus?.memberId ?: -1
        val status: Member.MemberStatus = loginUserStatus?.userStatus?.memberStatus() ?: Member.MemberStatus.UNKNOWN_MEMBER
        // Updates only when a member id is already stored (above -1) and the status supplies one.
        // For example, a stored 12 and a status id of 40 gives 40, while a missing status id
        // yields -1 and leaves 12 unchanged.
        if (authManager.memberId() > -1 && id > -1) {
            authManager.setMemberId(id, status)
        }
    }

    private fun handleErrors(error: Throwable) {
        // Clears refreshing first so that a failed load or switch does not leave the spinner
        // showing.
        view?.showRefreshing(false, false)
        view?.showError(ErrorHandling.parseError(error))
    }

}
