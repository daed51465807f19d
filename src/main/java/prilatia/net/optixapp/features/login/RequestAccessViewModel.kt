/*
 * Drives the request-access screen. sendRequest only hands the request to the view.
 * checkMembership asks the server for the email's member status, on a button press or from a
 * polling timer. getUserMemberId stores the approved membership and fetches the onboarding assets
 * for the next screen. Work is tracked in one CompositeDisposable cleared on detach, and view
 * calls go through a nullable reference.
 */
package prilatia.net.optixapp.features.login

import android.content.Intent
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class RequestAccessViewModel(
    private val app: PrilatiaApplication,
    private val intent: Intent,
    venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    paymentRepository: PaymentRepository,
    plansRepository: PlansRepository,
    productsRepository: ProductsRepository
) : RequestAccessLifecycle.ViewModel {

    /**
     * Null while detached; every call on it goes through ?.
     */
    private var view: RequestAccessLifecycle.View? = null
    private val disposable = CompositeDisposable()

    private val onBoardingRequestManager = OnBoardingRequestManager(
        app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository
    )

    override fun onViewAttached(callback: Lifecycle.View) {
        // The callback must implement RequestAccessLifecycle.View; the cast throws otherwise.
        view = callback as RequestAccessLifecycle.View
    }

    override fun onViewDetached() {
        // Cancels pending status checks before dropping the view.
        disposable.clear()
        view = null
    }

    override fun sendRequest() {
        view?.requestAccess()
        view?.showDescription()
    }

    /**
     * Approval means the email is now an active member of the venue. A check from the polling
     * timer stays silent unless the request was approved.
     */
    override fun checkMembership(fromTimer: Boolean) {
        val email = requestEmail()
        // Only button presses toggle the button spinner.
        if (!fromTimer) view?.showButtonRefreshing(true)
        disposable.add(
            userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .withDefaultThreading()
                .subscribe({
                    if (!fromTimer) view?.showButtonRefreshing(false)
                    // A missing userStatus counts as UNKNOWN_MEMBER, which on a button press leads
                    // to the not-approved dialog.
                    val memberStatus = it.userStatus?.memberStatus() ?: Member.MemberStatus.UNKNOWN_MEMBER
                    if (memberStatus == Member.MemberStatus.ACTIVE_MEMBER) {
                        // Approval stops the polling timer before the dialog shows.
                        view?.cancelTimer()
                        view?.showDialog(true, false, fromTimer, email)
                    } else if (!fromTimer) {
                        // Example: a button press with PENDING_MEMBER calls showDialog(false,
                        // true, false, email).
                        view?.showDialog(false, memberStatus == Member.MemberStatus.PENDING_MEMBER, false, email)
                    }
                }, {
                    // Timer failures are dropped; only button presses report them.
                    if (!fromTimer) {
                        view?.showButtonRefreshing(false)
                        view?.showError(ErrorHandling.parseError(it))
                    }
                })
        )
    }

    /**
     * Stores the approved membership and continues to onboarding. Someone who asked for access
     * with only an email has no session yet and completes the registration instead.
     */
    override fun getUserMemberId(email: String) {
        // Without a session, LoginActivity opens in the complete-registration flow. NEW_TASK is
        // required because the start comes from the application context, and CLEAR_TASK drops the
        // current screens.
        if (APIAuthService.getAuthenticatedUser(app) == null) {
            app.startActivity(LoginActivity.getStartingIntent(app, email, LoginFlowUtil.FLOW_COMPLETE_REGISTRATION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return
        }
        view?.showRefreshing(true, false)
        disposable.add(
            userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .flatMap {
                    val userStatus = it.userStatus
                    PrilatiaApplication.appComponent(app).authManager().setMemberId(
                        userStatus?.memberId ?: -1,
                        userStatus?.memberStatus() ?: Member.MemberStatus.UNKNOWN_MEMBER
                    )
                    onBoardingRequestManager.getOnBoardingAssets()
                }
                .withDefaultThreading()
                .subscribe({
                    view?.nextActivity(it)
                }, {
                    view?.showRefreshing(false, false)
                    view?.showError(ErrorHandling.parseError(it))
                })
        )
    }

    /**
     * Prefers the signed-in user's email, then the intent's "email" extra, then an empty string.
     */
    private fun requestEmail(): String =
        APIAuthService.getAuthenticatedUser(app)?.email ?: intent.getStringExtra("email") ?: ""
}
