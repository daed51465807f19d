/*
 * Backs a plan detail screen. The constructor reads the chosen plan and two flags from a Bundle;
 * the view then calls methods that load venue locations, pick an account contract, and price or
 * subscribe to the plan. Each request joins one CompositeDisposable and reports progress and
 * errors through the attached view, which may be null, so results arriving after detach reach no
 * screen. getPlanPrice leads on to subscribeToPlan only when the signup draft has no invoices.
 */
package prilatia.net.optixapp.features.plans.plans

import android.os.Bundle

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlin.KotlinNullPointerException

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.createPlanInput
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

private const val MEMBER_PLAN = "memberPlan"

private const val ON_BOARDING = "onBoarding"

private const val BUY_PLAN = "buyPlan"

class PlanDetailViewModel(
    val app: PrilatiaApplication,
    val intent: Bundle?,
    val venueRepository: VenueRepository,
    val userRepository: UserRepository,
    val plansRepository: PlansRepository
) : PlanDetailLifecycle.ViewModel {
    private var view: PlanDetailLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * blockingFirst blocks the constructing thread until selectedLocationId emits, and the value
     * is read once, so later changes to the selected location are not seen by this instance.
     */
    private val locationId: Int? = venueRepository.selectedLocationId.blockingFirst()

    override var selectedContract: AccountContract? = null

    override val memberPlan: MemberPlan

    override var onBoarding: Boolean = false
        private set

    override var buyPlan: Boolean = false
        private set

    /**
     * Construction fails unless the Bundle holds a non-null plan under MEMBER_PLAN; the two flags
     * stay false when their keys are absent.
     */
    init {
        if (intent == null) {
            throw Throwable("Intent is not present")
        }
        if (!intent.containsKey(MEMBER_PLAN)) {
            throw KotlinNullPointerException("memberPlan is not present")
        }
        memberPlan = (intent.getParcelable(MEMBER_PLAN) as MemberPlan?)
            ?: throw KotlinNullPointerException("memberPlan is not present")

        if (intent.containsKey(ON_BOARDING)) {
            onBoarding = intent.getBoolean(ON_BOARDING, false)
        }

        if (intent.containsKey(BUY_PLAN)) {
            buyPlan = intent.getBoolean(BUY_PLAN, false)
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback is not a PlanDetailLifecycle.View.
        this.view = callback as PlanDetailLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // clear, unlike dispose, leaves the container usable, so a reattached view can start new
        // requests.
        disposable.clear()
    }

    override fun getVenueLocations() {
        view?.showRefreshing(true, false)
        disposable.add(
            venueRepository.getLocations(false)
                .subscribe({
                    view?.showRefreshing(false, false)

                    // Each location whose id equals locationId gets a host layout; when locationId
                    // is null, nothing is built.
                    for (venueLocation in it) {
                        if (locationId != null && venueLocation.locationId == locationId) {
                            getVenueAdminDetail(venueLocation)
                        }
                    }
                }, {
                    view?.showRefreshing(false, false)
                    view?.showErrorGetVenueLocations(ErrorHandling.parseError(it))
                })
        )
    }

    private fun getVenueAdminDetail(location: VenueLocation) {
        view?.buildHostDetailLayout(location, location.host)
    }

    override fun loadAccount() {
        view?.showRefreshing(true, false)

        disposable.addAll(
            userRepository.getAccountContracts()
                .withDefaultThreading()
                .subscribe({
                    // With an empty selectedAccountId, every contract overwrites the previous one,
                    // so for contracts A then B the result is B. Otherwise only a contract with
                    // the matching accountId is kept. If none matches, selectedContract keeps its
                    // earlier value.
                    for (contract in it) {
                        if (memberPlan.selectedAccountId.isEmpty()) {
                            selectedContract = contract
                        } else if (memberPlan.selectedAccountId == contract.account.accountId) {
                            selectedContract = contract
                        }
                    }
                    // Called even when no contract was selected, so the view must cope with a null
                    // selectedContract.
                    view?.openUsableUser()
                }, {
                    view?.showRefreshing(false, false)
                    view?.showErrorLoadAccount(ErrorHandling.parseError(it))
                })
        )
    }

    /**
     * The parameter shadows the memberPlan property, and only the argument is used.
     */
    override fun getPlanPrice(memberPlan: MemberPlan) {
        view?.showRefreshing(true, true)
        disposable.add(
            plansRepository.userSignupDraft(createPlanInput(memberPlan, app), null)
                .withDefaultThreading()
                .subscribe({ draft ->
                    view?.run {
                        // A draft without invoices goes straight to signup with the indicator
                        // still on. Otherwise refreshing stops and the view asks for payment
                        // confirmation. Both happen only while a view is attached, but the
                        // analytics event below is tracked either way.
                        if (draft.invoices.isEmpty()) {
                            subscribeToPlan(memberPlan)
                        } else {
                            view!!.showRefreshing(false, false)
                            view?.showPlanPaymentConfirmation(memberPlan)
                        }
                    }
                    AmplitudeAnalytics.trackEvent(app, LogEvents.PLAN_PAYMENT_CONFIRMATION_GET_PAYMENT_SUCCESS)
                }, {
                    view?.showRefreshing(false, false)
                    view?.showErrorGetPlanPrice(ErrorHandling.parseError(it))
                })
        )
    }

    private fun subscribeToPlan(memberPlan: MemberPlan) {
        disposable.add(
            plansRepository.userSignup(createPlanInput(memberPlan, app), null)
                .withDefaultThreading()
                .subscribe({
                    // Success passes true as the second argument, while every failure passes
                    // false.
                    view?.showRefreshing(false, true)
                    AmplitudeAnalytics.trackEvent(app, LogEvents.PLAN_PAYMENT_CONFIRMATION_SUBSCRIBE_SUCCESS)
                }, {
                    view?.showRefreshing(false, false)
                    // Signup failures reuse the price error callback, so the view sees them as
                    // pricing errors.
                    view?.showErrorGetPlanPrice(ErrorHandling.parseError(it))
                })
        )
    }
}
