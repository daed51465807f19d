/*
 * Drives the login and onboarding screens. It loads the venues linked to an email and picks one
 * automatically when it can, then loads that venue's data and either fetches onboarding assets or
 * goes straight home. Every Rx subscription goes into a CompositeDisposable that is created on
 * view attach and cleared on detach. onViewAttached must run first: while the disposable is null,
 * the safe call skips building and subscribing the request. Signup and registration end in an
 * APIAuthService login, whose result comes back through the two apiAuthService_ callbacks.
 */
package prilatia.net.optixapp.features.login

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subscribers.ResourceSubscriber

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.errorHandling.ErrorType
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class LoginOnboardingViewModel (
        private val app : PrilatiaApplication,
        private val venueRepository: VenueRepository,
        val userRepository: UserRepository,
        paymentRepository: PaymentRepository,
        plansRepository: PlansRepository,
        productsRepository: ProductsRepository
) : LoginOnboardingLifecycle.ViewModel, APIAuthService.APIAuthService_Login {

    private var view : LoginOnboardingLifecycle.View? = null
    /**
     * Recreated on each attach; clear() on detach disposes pending requests but leaves the
     * container usable for later adds.
     */
    private var disposable : CompositeDisposable? = null

    private val onBoardingRequestManager : OnBoardingRequestManager
    /**
     * Assigned only once, in init, even though it is declared var.
     */
    private var authService : APIAuthService

    init {
        authService = APIAuthService(app)
        onBoardingRequestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Unchecked cast, so attaching any other Lifecycle.View throws ClassCastException.
        this.view = callback as LoginOnboardingLifecycle.View
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        disposable?.clear()
        // Results arriving after this point hit a null view and are dropped.
        view = null
    }

    override fun loadUserVenueList(email: String) {
        view?.showRefreshing(true, false)
        // For example, a network venue returning one entry with an active membership skips the
        // picker and goes on to prepareAppAssets with changedVenue true. Two entries, a
        // non-network venue or an inactive member all show the picker instead.
        disposable?.add(venueRepository.getUserVenueList(email).withDefaultThreading()
                .subscribe({ userVenueList ->
                    // A network user with a single active membership skips the venue picker
                    if (userVenueList.size == 1 && venueRepository.isNetwork &&
                            userVenueList[0].membership?.memberStatus == Member.MemberStatus.ACTIVE_MEMBER.rawValue()) {
                        venueRepository.venueId = userVenueList[0].venueId
                        // The member id is taken from the same entry whose membership status was
                        // just checked.
                        APIAuthService.setMemberId(app, userVenueList[0].membership!!.memberId, Member.MemberStatus.ACTIVE_MEMBER)
                        prepareAppAssets(email, true)
                    } else {
                        view?.showUserVenueList(userVenueList, email)
                    }
                }, {
                    view?.showError(ErrorHandling.parseError(it))
                }))
    }

    override fun finishNetworkLogin(email: String) {
       // The returned status is ignored; only success matters, and it leads on to loading the
       // venue list.
       disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .withDefaultThreading()
                .subscribe({
                    loadUserVenueList(email)
                }, {
                    view?.showError(ErrorHandling.parseError(it))
                })
       )
    }

    fun getOnBoardingExtraAssets(email: String) {
        // flatMap makes the asset request wait until the status call emits. An error from either
        // call reaches OnBoardingExtraSubscriber.onError.
        disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .flatMap { onBoardingRequestManager.getOnBoardingAssets() }
                .withDefaultThreading()
                .subscribeWith(OnBoardingExtraSubscriber())
        )
    }

    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {

        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            // Hides the spinner before moving to the next screen with the loaded assets.
            view?.showRefreshing(false,false)
            view?.nextActivity(onBoardingAssets)
        }

        override fun onError(t: Throwable) {
            view?.showError(ErrorHandling.parseError(t))
        }

        override fun onComplete() {
            // Also hides the spinner here, so a stream that completes without emitting does not
            // leave it showing.
            view?.showRefreshing(false,false)
        }
    }

    override fun prepareAppAssets(email: String, changedVenue: Boolean) {
        view?.showRefreshing(true, true)
        // Flowable.just lets the boolean choose the request inside the threaded chain. true
        // reloads full venue info because the venue changed, while false reloads only locations.
        // Emitted values are ignored, and each emission calls continueToApp.
        disposable?.add(Flowable.just(changedVenue)
                .withDefaultThreading()
                .flatMap { if (it) venueRepository.getFullVenueInfo(false) else venueRepository.getLocations(false) }
                .subscribe(
                        { continueToApp(email) },
                        { e -> view?.showError(ErrorHandling.parseError(e)) })
        )
    }

    private fun continueToApp(email: String) {
        // Before onboarding is done, the spinner stays up until OnBoardingExtraSubscriber hides
        // it.
        if (!PersistenceUtil.isOnBoardingDone(app)) {
            getOnBoardingExtraAssets(email)
        } else {
            view?.showRefreshing(false, false)
            OptixNavUtils.navigateToHomeAndClearStack(app)
        }
    }

    override fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String) {
        view?.showRefreshing(true, true)
        disposable?.add(userRepository.signupUser(email, name, surname, password, recaptchaToken)
                .withDefaultThreading()
                .subscribe({
                    // Passing this routes the login result to apiAuthService_LoginSuccess or
                    // apiAuthService_LoginFailed below.
                    authService.login(app, email, password, this)
                },{
                    val errorInfo = ErrorHandling.parseError(it)
                    // An existing member is not treated as an error; the same credentials are used
                    // to log in.
                    if (errorInfo.errorType == ErrorType.MEMBER_ALREADY_EXISTS) {
                        authService.login(app, email, password, this)
                    } else {
                        view?.showError(errorInfo)
                    }
                })
        )
    }

    override fun completeRegistration(email: String, name: String, surname: String, password: String) {
        view?.showRefreshing(true, true)
        disposable?.add(userRepository.completeRegistration(email, name, surname, password)
                .withDefaultThreading()
                .subscribe({
                    authService.login(app, email, password, this)
                },{
                    val errorInfo = ErrorHandling.parseError(it)
                    // Same fallback as signupUser: an already existing member goes on to log in.
                    if (errorInfo.errorType == ErrorType.MEMBER_ALREADY_EXISTS) {
                        authService.login(app, email, password, this)
                    } else {
                        view?.showError(errorInfo)
                    }
                })
        )
    }

    override fun apiAuthService_LoginSuccess(user: User?) {
        if (user != null) {
            view?.loggedIn(user)
        } else {
            // A success callback with no user is reported to the view as an error with a fixed
            // message.
            view?.showError(ErrorInfo(
                    ErrorOrigin.CUSTOM,
                    "User not found",
                    "Please try logging in again. If issue persists, please contact the admin.")
            )
        }
    }

    override fun apiAuthService_LoginFailed(errorInfo: ErrorInfo?) {
        // The failure is passed through ErrorHandling.parseError before display, as the Rx errors
        // above are.
        view?.showError(ErrorHandling.parseError(errorInfo!!))
    }
}
