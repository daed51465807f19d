/*
 * Holds onboarding overview state for an attached OnboardingOverviewLifecycle.View. initState
 * reads OnBoardingAssets from the launching Intent and builds the page data, so it must run before
 * any getter, download or finishOnboarding call touches the lateinit fields.
 * downloadOnBoardingAssets fetches fresh assets through OnBoardingRequestManager, copies remote
 * property values into the local groups, and keeps the local groups and originally-set flags on
 * the new object. It then applies any plan or allowance stored earlier by setSelectedPlan or
 * setSelectedAllowance. Detaching drops the view and disposes subscriptions still in flight.
 */
package prilatia.net.optixapp.features.onboarding

import android.content.Context
import android.content.Intent

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.onboarding.adapter.OnBoardingOptionItem
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.features.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class OnboardingOverviewViewModel(
    private val app: PrilatiaApplication,
    venueRepository: VenueRepository,
    paymentRepository: PaymentRepository,
    userRepository: UserRepository,
    plansRepository: PlansRepository,
    productsRepository: ProductsRepository
) : OnboardingOverviewLifecycle.ViewModel {
    /**
     * Set in initState and replaced by a later successful download; reading it before initState
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onBoardingAssets: OnBoardingAssets

    /**
     * Copied once from the initial assets; later downloads do not update it.
     */
    private var activeOnBoarding = false

    private lateinit var onBoardingPageData: ArrayList<OnBoardingPageData>

    /**
     * Null while detached; every call on it uses a safe call, so updates made with no view
     * attached are skipped.
     */
    private var view: OnboardingOverviewLifecycle.View? = null

    /**
     * Cleared in onViewDetached, which disposes pending requests but leaves the container usable
     * for later downloads.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    private val requestManager = OnBoardingRequestManager(
        app,
        venueRepository,
        userRepository,
        paymentRepository,
        plansRepository,
        productsRepository
    )

    /**
     * Pending selections that wait for the next successful download, which applies them; after a
     * failed download they stay pending.
     */
    private var tempSelectedPlan: MemberPlan? = null
    private var tempSelectedAllowance: ProductItem? = null

    private var optionItemList: ArrayList<OnBoardingOptionItem> = ArrayList()

    override fun initState(intent: Intent) {
        // A missing key makes the if/else yield null, which the elvis turns into an
        // IllegalArgumentException.
        onBoardingAssets = if (intent.extras?.containsKey("on_boarding_assets") == true)
            intent.extras?.get("on_boarding_assets") as OnBoardingAssets else null
            ?: throw IllegalArgumentException("Error has occurred while obtaining critical information please restart.")

        activeOnBoarding = onBoardingAssets.activeOnBoarding

        // Built once from the initial assets and not rebuilt when downloads replace them.
        onBoardingPageData = OnBoardingPageData.buildOnBoardingPageData(app, onBoardingAssets)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Unchecked cast: a view that does not implement OnboardingOverviewLifecycle.View throws
        // ClassCastException.
        view = callback as OnboardingOverviewLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }

    override fun getActiveOnBoarding(): Boolean {
        return activeOnBoarding
    }

    override fun downloadOnBoardingAssets() {
        // The refresh indicator is turned off again in both the success and the error callback.
        view?.showRefreshing(true, false)
        disposable.addAll(
            requestManager.getOnBoardingAssets(false)
                .withDefaultThreading()
                .subscribe({
                    AmplitudeAnalytics.trackEvent(
                        app,
                        LogEvents.ONBOARDING_SECTIONS_OVERVIEW_UPDATE_SUCCESS
                    )
                    view?.showRefreshing(false, false)

                    // Copy the downloaded property values onto the matching local properties
                    onBoardingAssets.publicCustomPropertyGroups.forEach { localGroup ->
                        localGroup.properties?.forEach { localProperty ->
                            it.publicCustomPropertyGroups.forEach { remoteGroup ->
                                remoteGroup.properties?.forEach { remoteProperty ->
                                    if (remoteProperty.propertyId == localProperty.propertyId) {
                                        // Matching uses only propertyId and ignores which group
                                        // holds the property. A local id 7 in one group still
                                        // takes values from a remote id 7 in another group. If
                                        // several remote properties share an id, the last one
                                        // visited wins. Local properties with no remote match keep
                                        // their values.
                                        localProperty.values = remoteProperty.values
                                    }
                                }
                            }
                        }
                    }

                    onBoardingAssets.privateCustomPropertyGroups.forEach { localGroup ->
                        localGroup.properties?.forEach { localProperty ->
                            it.privateCustomPropertyGroups.forEach { remoteGroup ->
                                remoteGroup.properties?.forEach { remoteProperty ->
                                    if (remoteProperty.propertyId == localProperty.propertyId) {
                                        localProperty.values = remoteProperty.values
                                    }
                                }
                            }
                        }
                    }

                    // Replace the downloaded property groups with the local ones
                    it.publicCustomPropertyGroups.clear()
                    // The downloaded groups are discarded, including any group the remote has that
                    // the local list lacks. The new assets then hold the same local group objects.
                    it.publicCustomPropertyGroups.addAll(onBoardingAssets.publicCustomPropertyGroups)

                    it.privateCustomPropertyGroups.clear()
                    it.privateCustomPropertyGroups.addAll(onBoardingAssets.privateCustomPropertyGroups)

                    // Keep the original-state flags from the local assets
                    it.privateUserDetailsOriginallySet =
                        onBoardingAssets.privateUserDetailsOriginallySet
                    it.publicUserDetailsOriginallySet =
                        onBoardingAssets.publicUserDetailsOriginallySet
                    it.paymentOriginallySet = onBoardingAssets.paymentOriginallySet

                    // From here onBoardingAssets is the downloaded object; only the group lists
                    // and three flags were carried over from the old one.
                    this.onBoardingAssets = it

                    // Plan and allowance exclude each other: applying one clears the other. If
                    // both are pending, the allowance check runs second, so the allowance wins and
                    // selectedPlan ends null.
                    if (tempSelectedPlan != null) {
                        this.onBoardingAssets.selectedPlan = tempSelectedPlan
                        this.onBoardingAssets.selectedAllowance = null
                        tempSelectedPlan = null
                    }

                    if (tempSelectedAllowance != null) {
                        onBoardingAssets.selectedPlan = null
                        onBoardingAssets.selectedAllowance = tempSelectedAllowance
                        tempSelectedAllowance = null
                    }

                    // The view is told to refresh only after the assets and selection are final.
                    view?.updateSectionsStatus()
                }, {
                    view?.showRefreshing(false, false)
                    // The failure event is logged with the parsed error. Pending selections and
                    // the current assets are left untouched.
                    val errorInfo = ErrorHandling.parseErrorAndLog(
                        app,
                        LogEvents.ONBOARDING_SECTIONS_OVERVIEW_UPDATE_FAILED,
                        it,
                        null
                    )
                    view?.showError(errorInfo)
                })
        )
    }

    override fun getOnBoardingPageData(): ArrayList<OnBoardingPageData> {
        return onBoardingPageData
    }

    override fun setSelectedPlan(plan: MemberPlan) {
        // Only stored here; the next successful downloadOnBoardingAssets applies it.
        tempSelectedPlan = plan
    }

    override fun setSelectedAllowance(allowance: ProductItem) {
        tempSelectedAllowance = allowance
    }

    override fun finishOnboarding(context: Context) {
        // Passes the current assets, so navigation carries whatever the last successful download
        // merged.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(
            context,
            2,
            onBoardingAssets
        )
    }
}
