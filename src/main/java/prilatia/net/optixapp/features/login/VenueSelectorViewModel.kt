/*
 * Drives a venue-selection screen: it reads coordinates, an email and optional social login info
 * from the launching Intent, then loads venue lists from VenueRepository and pushes them to the
 * attached view. Each request is an Rx stream run through withDefaultThreading and kept in one
 * CompositeDisposable, which is cleared on detach so results arriving later are dropped. Picking a
 * venue fetches the user status and full venue info, and sometimes the full user, then updates the
 * member id in AuthManager and opens the next screen. Onboarding assets are fetched next, and the
 * member is activated on a plan when they fail checkAllRequirements. initState must run first,
 * because the load and search calls read the email and coordinates it sets.
 */
package prilatia.net.optixapp.features.login

import android.content.Intent
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class VenueSelectorViewModel(
    private val app: PrilatiaApplication,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    paymentRepository: PaymentRepository,
    plansRepository: PlansRepository,
    productsRepository: ProductsRepository,
    private val authManager: AuthManager,
) : VenueSelectorLifecycle.ViewModel {
    /**
     * Cleared rather than disposed on detach, so the same container can take new subscriptions
     * after the view is attached again.
     */
    private val disposable = CompositeDisposable()

    private var view: VenueSelectorLifecycle.View? = null

    private val onBoardingRepository = OnBoardingRequestManager(
        app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository
    )

    /**
     * True only while the openNextActivity chain is running. Both its success and error handlers
     * reset it.
     */
    private var loadingFullVenue = false
    private var email: String = ""
    /**
     * -1.0 marks a coordinate that was not supplied, and searchVenues refuses to search if either
     * one has that value.
     */
    private var longitude = -1.0
    private var latitude = -1.0

    private var socialUserInfo: SocialLoginUserInfo? = null

    var loginUserStatus = LoginUserStatus()

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view does not implement
        // VenueSelectorLifecycle.View.
        view = callback as VenueSelectorLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun initState(intent: Intent?) {
        longitude = intent?.getDoubleExtra("longitude", -1.0) ?: -1.0
        latitude = intent?.getDoubleExtra("latitude", -1.0) ?: -1.0
        email = intent?.getStringExtra("email") ?: ""
        // The as? cast gives null for a missing or wrongly typed extra. When social info is
        // present, its email replaces the one read from the "email" extra.
        socialUserInfo = (intent?.getSerializableExtra("social_user_info") as? SocialLoginUserInfo)?.also { email = it.email }
    }

    override fun isLoadingFullVenue(): Boolean {
        return loadingFullVenue
    }

    override fun searchVenues() {
        // Set inside the first flatMap so the last filter can drop venues the user already belongs
        // to.
        var userVenueList: List<VenueListItem> = mutableListOf()
        // Reports the problem through handleErrors and returns without making any request.
        if (longitude == -1.0 || latitude == -1.0) {
            handleErrors(
                ErrorInfo(
                    origin = ErrorOrigin.CUSTOM,
                    message = "Geocoordinate error",
                    userMessage = "Wrong geo coordinate given.",
                    className = "VenueSelectorViewModel",
                    info = "longitude: $longitude - latitude: $latitude",
                )
            )
            return
        }
        // Fetches the user's venues first, then the nearby venues, and flattens them to single
        // items. It keeps items with status 1 that have at least one location with distance under
        // 100 and are not already in the user's list. For example, if the user has venue 5 and
        // venues 5 and 7 both pass the first two filters, only 7 is shown.
        val single = venueRepository.getUserVenueList(
            email
        ).flatMap {
            userVenueList = it
            venueRepository.getVenueList(
                longitude, latitude
            )
        }.flatMapIterable { it }
            .filter { it.status == 1 }
            .filter {
                it.locations.any { location ->
                    location.distance < 100
                }
            }
            .filter { venueListItem ->
                userVenueList.none {
                    it.venueId == venueListItem.venueId
                }
            }.toList()

        disposable.add(
            single.withDefaultThreading().subscribe({
                view?.showVenues(it)
            }, {
                handleErrors(it)
            })
        )
    }

    override fun loadVenues() {
        view?.showRefreshing(true)
        disposable.add(
            venueRepository.getUserVenueList(
                email
            ).withDefaultThreading()
                .subscribe(
                    { venues ->
                        view?.showVenues(venues)
                    }, {
                        handleErrors(it)
                    }
                )
        )
    }

    override fun loadVenueNetwork(loginScreen: Boolean) {
        view?.showRefreshing(true)
        // Zips the venue network with the user's venue list, so one combined list is emitted once
        // both sources have produced a value.
        val single = venueRepository.getVenueNetwork().toFlowable().zipWith(
            venueRepository.getUserVenueList(email)
        ) { network, venues ->
            val list = network.venueInfos.mapNotNull {
                it.venue?.let { venue ->
                    VenueListItem(venue, it.locations)
                }
            }

            // Keeps network venues whose id appears in the user's list. A venue appears once for
            // each matching user entry.
            val userList = list.flatMap { venue ->
                venues.filter {
                    it.venueId == venue.venueId
                }.map { venue }
            }

            // On the login screen, a user with exactly one matching venue sees only that venue.
            // Otherwise the whole network list is shown, for example all three venues of a
            // three-venue network.
            if (userList.size == 1 && loginScreen) userList else list
        }
        disposable.add(
            single.withDefaultThreading()
                .subscribe({
                    view?.showVenues(it.sortedBy { venue -> venue.name })
                }, {
                    handleErrors(it)
                })
        )
    }

    override fun openNextActivity(venueId: Int) {
        view?.showFullRefreshing(true, false)
        // -1 keeps the venue id already stored in the repository.
        if (venueId != -1) {
            venueRepository.venueId = venueId
        }
        loadingFullVenue = true
        // Stores the fetched status before the full venue info is requested, because the next step
        // reads loginUserStatus.
        val loadingVenueInfo = userRepository.getUserStatusByEmail(loginUserStatus, email).flatMap {
            loginUserStatus = it
            venueRepository.getFullVenueInfo(true)
        }.flatMap {
            // Only completing a registration needs the full user fetched by email. The !! throws
            // when userStatus is null, and that error reaches handleErrors.
            if (LoginFlowUtil.getNextLoginPageFlow(
                    Features.with(app), loginUserStatus.userStatus!!, true
                ) == LoginFlowUtil.FLOW_COMPLETE_REGISTRATION
            ) {
                userRepository.getUserByEmail(
                    loginUserStatus, email
                )
            } else {
                Flowable.just(loginUserStatus)
            }
        }

        disposable.add(
            loadingVenueInfo.withDefaultThreading().subscribe({
                loadingFullVenue = false
                // The member id is updated before the next screen opens.
                overrideMemberId(it)
                view?.showNextActivity(it)
            }, {
                loadingFullVenue = false
                handleErrors(it)
            })
        )
    }

    override fun getOnBoardingExtraAssets() {
        view?.showFullRefreshing(true, false)
        disposable.add(
            onBoardingRepository.getOnBoardingAssets().withDefaultThreading().subscribe({
                // When all requirements are met, the assets are shown at once. Otherwise
                // activateMember runs first, and it also clears the spinner on both of its paths.
                if (OnBoardingAssets.checkAllRequirements(
                        app, it, false
                    )
                ) {
                    view?.showFullRefreshing(false, false)
                    view?.showOnBoardingResult(it)
                } else {
                    activateMember(it)
                }
            }, {
                view?.showFullRefreshing(false, false)
                handleErrors(it)
            })
        )
    }

    private fun activateMember(onBoardingAssets: OnBoardingAssets) {
        disposable.add(
            onBoardingRepository.subscribeToPlanWithoutPlan().withDefaultThreading()
                .subscribe({
                    view?.showFullRefreshing(false, false)
                    view?.showOnBoardingResult(onBoardingAssets)
                }, {
                    view?.showFullRefreshing(false, false)
                    handleErrors(it)
                })
        )
    }

    override fun loginWithSocial() {
        disposable.add(
            userRepository.loginWithSocial(socialUserInfo ?: return)
                .withDefaultThreading()
                .subscribe({
                    getOnBoardingExtraAssets()
                }, {
                    handleErrors(it)
                })
        )
    }

    private fun overrideMemberId(status: LoginUserStatus?) {
        // A missing status or member id gives -1 and UNKNOWN_MEMBER.
        val memberId = status?.let { it.userStatus?.memberId } ?: -1
        val memberStatus = status?.let { it.userStatus?.memberStatus() }
            ?: Member.MemberStatus.UNKNOWN_MEMBER
        // Replaces the id only when one is already stored and the new one is valid. For example,
        // stored 4 and new 9 gives 9, while stored -1 is left unchanged.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId, memberStatus)
        }
    }

    private fun handleErrors(error: Throwable) {
        // Every failure in this class reaches the view through this path, parsed into the form the
        // view displays.
        view?.showError(ErrorHandling.parseError(error))
    }
}
