/*
 * Drives the onboarding plan payment confirmation screen: it reads the chosen plan and onboarding
 * assets from the launching intent, looks up the right card owner (team or member) to find the
 * default card, and then either prices the plan or subscribes to it through the request manager.
 * The view reference and the composite disposable are shared by every request; both are set in
 * onViewAttached and released in onViewDetached. initState must run before getVenueData, because
 * getSelectedPlan is force-unwrapped there. onViewAttached must also run first, or the unwrapped
 * disposable throws. Errors go through ErrorHandling to view.showError, and each outcome is
 * tracked in Amplitude.
 */
package prilatia.net.optixapp.features.onboarding.onBoardingPayment

import android.content.Intent

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils

class PlanPaymentConfirmationViewModel(
    private var app: PrilatiaApplication,
    val venueRepository: VenueRepository,
    val userRepository: UserRepository,
    paymentRepository: PaymentRepository?,
    plansRepository: PlansRepository?,
    productsRepository: ProductsRepository
) : PlanPaymentConfirmationLifecycle.ViewModel {

    /**
     * Both optional repositories are force-unwrapped here, so passing null for either one throws
     * when the view model is constructed.
     */
    private var requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository!!, plansRepository!!, productsRepository)
    private var view: PlanPaymentConfirmationLifecycle.View? = null
    /**
     * Is null until onViewAttached. getDefaultPaymentMethod unwraps it with !!, while the other
     * request methods use ?. and quietly skip the request.
     */
    private var disposable: CompositeDisposable? = null


    /**
     * selectedPlan and defaultPaymentMethod are only read back when onBoardingAssets is null;
     * otherwise the values inside the assets win.
     */
    private var selectedPlan: MemberPlan? = null
    private var defaultPaymentMethod: PaymentMethod? = null
    private var venue: Venue? = null
    private var onBoardingAssets: OnBoardingAssets? = null

    override fun initState(intent: Intent?) {
        // A null intent or a null extras bundle throws here; a missing key just leaves the
        // matching field null.
        val bundle = intent!!.extras!!

        if (bundle.containsKey("on_boarding_assets")) {
            onBoardingAssets = bundle.get("on_boarding_assets") as OnBoardingAssets?
        }
        if (bundle.containsKey("selected_plan")) {
            selectedPlan = bundle.get("selected_plan") as MemberPlan?
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as PlanPaymentConfirmationLifecycle.View
        this.disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        view = null
        // clear() disposes in-flight requests, so their callbacks never reach a detached view. The
        // next attach creates a new composite anyway.
        disposable!!.clear()
    }

    override fun getSelectedPlan(): MemberPlan? {
        // Example: if both extras were passed, the plan inside the assets is used and the
        // standalone selected_plan extra is ignored.
        return if (onBoardingAssets == null) selectedPlan else onBoardingAssets!!.selectedPlan
    }

    override fun getPaymentMethod(): PaymentMethod? {
        // The card stored by getDefaultPaymentMethod is only returned when there are no assets.
        return if (onBoardingAssets == null) defaultPaymentMethod else onBoardingAssets!!.defaultPaymentMethod
    }

    override fun getOnBoardingAssets(): OnBoardingAssets? {
        return onBoardingAssets
    }

    override fun getVenue(): Venue? {
        return venue
    }

    override fun getVenueData() {
        view?.showRefreshing(true, false)

        // Throws if neither the intent nor the assets supplied a plan.
        view?.buildInitialLayout(getSelectedPlan()!!)

        getDefaultPaymentMethod(false)
    }

    override fun payAfterAddingPayment() {
        getDefaultPaymentMethod(true)
    }

    private fun getDefaultPaymentMethod(andPay: Boolean) {

        // With no authenticated user, nothing is requested and no view callback follows.
        val auth = APIAuthService.getAuthenticatedUser(app) ?: return

        // Fetches account contracts, then switches to a card request for the resolved owner. The
        // default card from that request then leads either to pricing or to subscribing.
        disposable!!.add(userRepository.getAccountContracts().toFlowable()
                .flatMap { result ->

                    val isNoneMember = getSelectedPlan()?.selectedAccountId != null && getSelectedPlan()?.selectedAccountId!!.isEmpty()

                    if (isNoneMember) {
                        requestManager.getCards(-1, auth.memberId)
                    } else {

                        // Cards of the team behind the selected account, if it has one
                        var teamId = ""

                        // If several contracts share the account id, the last one read decides the
                        // team.
                        result.forEach { accountContract ->
                            if (accountContract.account.accountId == getSelectedPlan()?.selectedAccountId) {
                                teamId = accountContract.account.teamId ?: ""
                            }
                        }

                        if (teamId.isNotEmpty()) {
                            // -1 fills whichever of team id or member id is not being used.
                            requestManager.getCards(AppUtil.parseStringToInt(teamId), -1)
                        } else {
                            requestManager.getCards(-1, auth.memberId)
                        }
                    }
                }
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe({ pay ->

                    if (view != null) {
                        // If several cards are marked default, the last one wins. If none is,
                        // defaultPaymentMethod keeps its earlier value, which is null on the first
                        // load.
                        pay.cards.forEach {
                            if (it.defaultCard) {
                                defaultPaymentMethod = it
                            }
                        }

                        // andPay is true only on the payAfterAddingPayment path, so the user goes
                        // straight to subscribing after adding a card.
                        if (andPay) {
                            subscribeToPlan(getSelectedPlan()!!)
                        } else {
                            getPlanPrice(getSelectedPlan()!!)
                        }
                    }
                    // Logged even when the view has detached and no pricing or payment step ran.
                    AmplitudeAnalytics.trackEvent(
                        app,
                        LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_PRICE_SUCCESS
                    )
                }, { error ->
                    view?.showRefreshing(false, false)
                    val errorInfo =
                        ErrorHandling.parseErrorAndLog(
                            app,
                            LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_PRICE_FAILED,
                            error,
                            null
                        )
                    view?.showError(errorInfo)

                }))
    }

    override fun getPlanPrice(memberPlan: MemberPlan) {
        // The refreshing indicator shown by getVenueData is turned off in both callbacks here.
        disposable?.add(requestManager.getMemberPlanPrice(memberPlan).withDefaultThreading()
            .subscribe({ invoice ->

                view?.showRefreshing(false, false)
                // Re-reads the selected plan instead of using memberPlan. The two are the same
                // value on the path from getDefaultPaymentMethod.
                view?.updatePaymentListLayout(getSelectedPlan()!!, invoice.invoices)

                AmplitudeAnalytics.trackEvent(
                    app,
                    LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_PAYMENT_SUCCESS
                )
            }, { error ->
                view?.showRefreshing(false, false)

                val errorInfo =
                    ErrorHandling.parseErrorAndLog(
                        app,
                        LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_PAYMENT_FAILED,
                        error,
                        null
                    )
                view?.showError(errorInfo)
            }
            ))
    }

    override fun subscribeToPlan(memberPlan: MemberPlan) {
        view?.showRefreshing(true, true)

        // Only in the onboarding flow is the user's status fetched again before subscribing.
        // Without assets, the subscription goes ahead directly.
        if (onBoardingAssets != null) {
            disposable?.add(userRepository.getMe().withDefaultThreading()
                .subscribe({ userResponse ->

                    var missingAllowance = false

                    // True means the member still lacks a plan and allowance. A null
                    // account_status leaves it false and shows the already-has-allowance alert.
                    userResponse.account_status?.let {
                        missingAllowance = it.missing_plan_and_allowance
                    }

                    val analyticsMap: HashMap<String, Boolean> = hashMapOf()

                    analyticsMap["missingAllowance"] = missingAllowance

                    AmplitudeAnalytics.trackEvent(
                        app,
                        LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_ME_SUCCESS,
                        analyticsMap
                    )

                    // Only subscribe while the member still lacks a plan and allowance
                    if (missingAllowance) {
                        // The spinner stays on; subscribeToPlanStep2 turns it off.
                        subscribeToPlanStep2(memberPlan)
                    } else {

                        // Subscription is skipped, and the view only learns that the member
                        // already has an allowance.
                        view?.showRefreshing(false, false)

                        view?.showHasAllowanceAlready()
                    }

                }, { error ->
                    view?.showRefreshing(false, false)

                    val errorInfo = ErrorHandling.parseErrorAndLog(
                        app,
                        LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_ME_FAILED,
                        error,
                        null
                    )
                    view?.showError(errorInfo)

                }))
        } else {
            subscribeToPlanStep2(memberPlan)
        }
    }

    /**
     * Performs the actual subscribe request. On success the second showRefreshing flag is true,
     * and on failure it is false, matching the other subscribe path.
     */
    private fun subscribeToPlanStep2(memberPlan: MemberPlan) {
        disposable?.add(requestManager.subscribeToPlan(memberPlan).withDefaultThreading()
            .subscribe({ _ ->

                view?.showRefreshing(false, true)

                AmplitudeAnalytics.trackEvent(
                    app,
                    LogEvents.PLAN_PAYMENT_CONFIRMATION_SUBSCRIBE_SUCCESS
                )
            }, { error ->
                view?.showRefreshing(false, false)
                val errorInfo = ErrorHandling.parseErrorAndLog(
                    app,
                    LogEvents.PLAN_PAYMENT_CONFIRMATION_SUBSCRIBE_FAILED,
                    error,
                    null
                )
                view?.showError(errorInfo)

            }
            ))
    }

    /**
     * Same callbacks as subscribeToPlanStep2, but the request carries no plan and no user-status
     * check runs first.
     */
    override fun subscribeWithoutPlan() {
        view?.showRefreshing(true, true)

        disposable?.add(requestManager.subscribeToPlanWithoutPlan().withDefaultThreading()
            .subscribe({

                view?.showRefreshing(false, true)

                AmplitudeAnalytics.trackEvent(
                    app,
                    LogEvents.PLAN_PAYMENT_CONFIRMATION_SUBSCRIBE_SUCCESS
                )
            }, { error ->
                view?.showRefreshing(false, false)

                val errorInfo = ErrorHandling.parseErrorAndLog(
                    app,
                    LogEvents.PLAN_PAYMENT_CONFIRMATION_SUBSCRIBE_FAILED,
                    error,
                    null
                )
                view?.showError(errorInfo)

            }
            ))
    }
}
