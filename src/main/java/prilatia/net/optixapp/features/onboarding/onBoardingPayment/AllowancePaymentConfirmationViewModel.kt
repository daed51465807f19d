/*
 * Drives the onboarding screen that confirms an allowance purchase. It loads the account contracts
 * and then the cards of either the selected account's team or the member, keeping the card flagged
 * as default. It then either shows the plan price or commits the allowance subscription, and
 * reports progress and errors to the attached view. onViewAttached must run before getVenueData or
 * payAfterAddingPayment, because it creates the CompositeDisposable that getDefaultPaymentMethod
 * dereferences with !!. onViewDetached drops the view and clears that disposable. Each request
 * logs an analytics event on success and on failure.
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
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class AllowancePaymentConfirmationViewModel(private val app: PrilatiaApplication,
                                            val venueRepository: VenueRepository,
                                            val userRepository: UserRepository,
                                            paymentRepository: PaymentRepository?,
                                            plansRepository: PlansRepository?,
                                            productsRepository: ProductsRepository
) : AllowancePaymentConfirmationLifecycle.ViewModel {

    /**
     * Built once in init from the constructor's repositories and used for every card, price and
     * subscription request.
     */
    private val requestManager: OnBoardingRequestManager
    private var view: AllowancePaymentConfirmationLifecycle.View? = null
    private var disposable: CompositeDisposable? = null
    private var onBoardingAssets: OnBoardingAssets? = null
    private var venue: Venue? = null
    private var defaultPaymentMethod: PaymentMethod? = null
    private var accountContracts: ArrayList<AccountContract> = arrayListOf()

    init {
        // The payment and plans repositories are forced non-null here, so passing null for either
        // throws a NullPointerException during construction.
        requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository!!, plansRepository!!, productsRepository)
    }

    override fun initState(intent: Intent?) {
        // A null intent or missing extras throws here. If the key is absent, onBoardingAssets
        // stays null, so getSelectedAllowance will throw, while getPaymentMethod falls back to the
        // loaded card.
        val bundle = intent!!.extras!!
        if (bundle.containsKey("on_boarding_assets")) {
            onBoardingAssets = bundle.get("on_boarding_assets") as OnBoardingAssets?
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // A callback that is not an AllowancePaymentConfirmationLifecycle.View throws a
        // ClassCastException.
        this.view = callback as AllowancePaymentConfirmationLifecycle.View
        // Each attach replaces the disposable, so requests are tracked per attachment.
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        this.view = null
        // Clearing disposes in-flight requests so their callbacks stop updating the screen.
        // Detaching without a prior attach throws on the !!.
        disposable!!.clear()
    }

    override fun getSelectedAllowance(): ProductItem {
        return onBoardingAssets!!.selectedAllowance
    }

    override fun getPaymentMethod(): PaymentMethod? {
        // When assets exist, their payment method is returned even if it is null, and the card
        // loaded from the server is ignored.
        return if (onBoardingAssets == null) defaultPaymentMethod else onBoardingAssets!!.defaultPaymentMethod
    }

    override fun getOnBoardingAssets(): OnBoardingAssets? {
        return onBoardingAssets
    }

    override fun getVenue(): Venue? {
        return venue
    }

    /**
     * Shows the spinner and the layout for the selected allowance first. It then loads cards with
     * buyPlan false, which ends in getPlanPrice.
     */
    override fun getVenueData() {
        view?.showRefreshing(true, false)
        view?.buildInitialLayout(getSelectedAllowance())
        getDefaultPaymentMethod(false)
    }

    /**
     * Passing true makes the card lookup continue into subscribeToPass instead of fetching the
     * price.
     */
    override fun payAfterAddingPayment() {
        getDefaultPaymentMethod(true)
    }

    private fun getDefaultPaymentMethod(buyPlan: Boolean) {
        // Without an authenticated user nothing is requested and the view gets no further update.
        val authenticatedUserInfo = APIAuthService.getAuthenticatedUser(app) ?: return
        disposable!!.add(userRepository.getAccountContracts()
                .toFlowable()
                .flatMap { accountContracts ->
                    this@AllowancePaymentConfirmationViewModel.accountContracts = accountContracts
                    // Load the team's cards when the selected account belongs to a team, otherwise the member's
                    if (getSelectedAllowance().selectedAccountId.isNotEmpty()) {
                        // The last contract whose account id matches supplies teamId, and a null
                        // teamId becomes empty. For example, selectedAccountId "12" on an account
                        // with teamId "7" leads to getCards(7, -1).
                        var teamId = ""
                        for (accountContract in accountContracts) {
                            if (accountContract.account.accountId ==  getSelectedAllowance().selectedAccountId) {
                                teamId = accountContract.account.teamId ?: ""
                            }
                        }
                        // A team id sends the team id with -1 as the member argument; otherwise
                        // the member id is sent with -1 as the team argument.
                        if (teamId.isNotEmpty() && teamId.isNotEmpty()) {
                            return@flatMap requestManager.getCards(AppUtil.parseStringToInt(teamId), -1)
                        } else {
                            return@flatMap requestManager.getCards(-1, authenticatedUserInfo.memberId)
                        }
                    } else {
                        return@flatMap requestManager.getCards(-1, authenticatedUserInfo.memberId)
                    }
                }
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe({ paymentMethodInfo ->
                    for (paymentMethod in paymentMethodInfo.cards) {
                        // If several cards are flagged default, the last one wins. If none is
                        // flagged, defaultPaymentMethod keeps whatever value it already had.
                        if (paymentMethod.defaultCard) {
                            defaultPaymentMethod = paymentMethod
                        }
                    }

                    if (buyPlan) {
                        subscribeToPass()
                    } else {
                        getPlanPrice()
                    }

                    // This is logged after the next request has been started, so it reflects only
                    // the card lookup.
                    AmplitudeAnalytics.trackEvent(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_PRICE_SUCCESS)
                }, { throwable ->
                    view?.showRefreshing(false, false)
                    // Card or contract failures stop the flow here, so neither the price nor the
                    // subscription is requested.
                    val errorInfo = ErrorHandling.parseErrorAndLog(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_PRICE_FAILED, throwable, null)
                    view?.showError(errorInfo)
                }))
    }

    private fun getPlanPrice() {
        // The safe call skips the request entirely when no view has ever been attached.
        disposable?.add(requestManager.getAllowancePlanPrice(getSelectedAllowance())
                .withDefaultThreading()
                .subscribe({ planDraft ->
                    view?.showRefreshing(false, false)
                    // The price result is shown as the selected allowance together with the
                    // invoice list from the plan draft.
                    view?.updatePaymentListLayout(getSelectedAllowance(), planDraft.invoices)
                    AmplitudeAnalytics.trackEvent(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_PAYMENT_SUCCESS)
                }, { throwable ->
                    view?.showRefreshing(false, false)
                    val errorInfo = ErrorHandling.parseErrorAndLog(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_PAYMENT_FAILED, throwable, null)
                    view?.showError(errorInfo)
                }))
    }

    override fun subscribeToPass() {
        view?.showRefreshing(true, true)
        if (onBoardingAssets != null) {
            disposable?.add(userRepository.getMe().withDefaultThreading()
                    .subscribe({ user->
                        val missingAllowance = user.account_status?.missing_plan_and_allowance ?: false
                        val logParams = HashMap<String, Any>()
                        logParams["missingAllowance"] = missingAllowance
                        AmplitudeAnalytics.trackEvent(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_ME_SUCCESS, logParams)
                        // Only users still missing a plan and allowance go on to the subscription
                        // commit.
                        if (missingAllowance) {
                            subscribeToPassStep2()
                        } else {
                            view?.showRefreshing(false, false)
                            view?.showHasAllowanceAlready()
                        }
                    }, { throwable ->
                        view?.showRefreshing(false, false)
                        val errorInfo = ErrorHandling.parseErrorAndLog(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_GET_ME_FAILED, throwable, null)
                        view?.showError(errorInfo)
                    }))
        } else {
            // Without onboarding assets, the account status check is skipped.
            subscribeToPassStep2()
        }
    }

    private fun subscribeToPassStep2() {
        disposable?.add(requestManager.subscribeToAllowance(getSelectedAllowance())
                .withDefaultThreading()
                .subscribe({ userSignupCommitQuery ->
                    view?.showRefreshing(false, true)
                    AmplitudeAnalytics.trackEvent(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_SUBSCRIBE_SUCCESS)
                }, { throwable ->
                    view?.showRefreshing(false, false)
                    val errorInfo = ErrorHandling.parseErrorAndLog(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_SUBSCRIBE_FAILED, throwable, null)
                    // Subscription failures use showPaymentError, unlike the other failures, which
                    // use showError.
                    view?.showPaymentError(errorInfo)
                }))
    }

    override fun subscribeWithoutPass() {
        view?.showRefreshing(true, true)
        // Unlike subscribeToPassStep2, this request does not read the selected allowance, so it
        // does not depend on onBoardingAssets.
        disposable?.add(requestManager.subscribeToPlanWithoutPlan()
                .withDefaultThreading()
                .subscribe({ userSignupCommitQuery ->
                    view?.showRefreshing(false, true)
                    AmplitudeAnalytics.trackEvent(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_SUBSCRIBE_SUCCESS)
                }, { throwable ->
                    view?.showRefreshing(false, false)
                    val errorInfo = ErrorHandling.parseErrorAndLog(app, LogEvents.ALLOWANCE_PAYMENT_CONFIRMATION_SUBSCRIBE_FAILED, throwable, null)
                    // Failures here go to showError, not showPaymentError.
                    view?.showError(errorInfo)
                }))
    }
}
