/*
 * Drives the screen where a signed-in or newly registered user asks to join the current venue,
 * with a view model built from the injected repositories deciding membership state. A reCAPTCHA
 * token is fetched and then passed with the user's details to APIAuthService. The activity
 * receives the result through the success and failure callbacks. After a successful request, the
 * button opens the organization profile and a timer asks the view model every 15 seconds whether
 * the request was handled. The view model answers through showDialog, cancelTimer and
 * nextActivity. onResume and onPause attach and detach the view model and stop or rebuild the
 * timer.
 */
package prilatia.net.optixapp.features.login

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.widgets.DoneButtonLayout

class RequestAccessActivity : GenericActivity(), APIAuthService.APIAuthService_RequestAccess,
    RequestAccessLifecycle.View {

    private lateinit var confirmButton: DoneButtonLayout
    private lateinit var subTitleTextView: TextView
    private lateinit var animationView: LottieAnimationView
    private lateinit var descriptionTextView: TextView
    /**
     * Built in onCreate, attached again in each onResume and detached in each onPause, so it only
     * calls back into a visible activity.
     */
    private lateinit var viewModel: RequestAccessLifecycle.ViewModel

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var plansRepository: PlansRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var productsRepository: ProductsRepository

    /**
     * Created with this activity as context; the same activity also receives the request result
     * callbacks.
     */
    private lateinit var service: APIAuthService

    /**
     * Holds the location lookups started from the profile button; it is disposed only in
     * onDestroy.
     */
    private val disposable = CompositeDisposable()
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each start of polling replaces
     * this instance rather than reusing it.
     */
    private var timer = Timer()
    // Set while the membership is polled; a pause stops the timer and the resume starts it again.
    private var polling = false

    /**
     * Empty means no token has been obtained yet, or the last one was discarded after a failed
     * request.
     */
    private var userResponseToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the view model is built, because the lateinit repositories
        // are read as constructor arguments.
        getAppComponent().inject(this)
        setContentView(R.layout.activity_request_access)
        viewModel = RequestAccessViewModel(
            PrilatiaApplication.instance(this), intent,
            venueRepository,
            userRepository, paymentRepository,plansRepository,productsRepository
        )
        viewModel.onViewAttached(this)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        service = APIAuthService(this)

        findViewById<TextView>(R.id.titleTextView).text =
            "Request access to ${APIVenueService.venue?.name}"
        subTitleTextView = findViewById(R.id.subTitleTextView)
        animationView = findViewById(R.id.animatedImageView)

        confirmButton = findViewById(R.id.requestAccess)
        confirmButton.showBlackLine(false)
        // The loading animation started here is hidden again only by the success or failure
        // callbacks, or by a reCAPTCHA failure.
        confirmButton.setPrimaryButtonClickListener {
            confirmButton.showLoadingAnimation()
            viewModel.sendRequest()
        }
        descriptionTextView = findViewById(R.id.checkTextView)
        descriptionTextView.setOnClickListener {
            // A manual check passes false, where the polling timer passes true.
            viewModel.checkMembership(false)
        }

        // A venue id of -1 is used when no venue is set. The key is the venue id plus the user id,
        // the same pair that apiAuthService_RequestAccessSuccess stores.
        if (PersistenceUtil.isAccessRequested(
                this,
                APIVenueService.venue?.venueId ?: -1,
                APIAuthService.getUserId(this)
            )
        ) {
            descriptionTextView.visibility = View.VISIBLE
        } else {
            descriptionTextView.visibility = View.INVISIBLE
        }

    }

    override fun requestAccess() {
        val user = APIAuthService.getAuthenticatedUser(this)

        // A reCAPTCHA token is obtained first; the request is sent once it arrives
        if (userResponseToken.isEmpty()) {
            // The Play Services task completes asynchronously, and listeners added without an
            // executor run on the main thread, so the views can be touched inside them.
            SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener { response: SafetyNetApi.RecaptchaTokenResponse ->
                    userResponseToken = response.tokenResult ?: ""

                    // A null tokenResult becomes an empty string, in which case no request is
                    // sent.
                    if (userResponseToken.isNotEmpty()) {
                        user?.run {
                            service.requestAccess(
                                user.email,
                                user.firstname,
                                user.lastname,
                                userResponseToken,
                                this@RequestAccessActivity
                            )
                        } ?: run {
                            // Without an authenticated user, the email passed in the intent is
                            // used as both the email and the first name, with an empty last name.
                            val email = intent.getStringExtra("email")
                            service.requestAccess(
                                email,
                                email,
                                "",
                                userResponseToken,
                                this@RequestAccessActivity
                            )
                        }
                    }
                }
                .addOnFailureListener { e: Exception ->
                    confirmButton.hideLoadingAnimation()
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
        } else {
            // A token cached from an earlier success is reused here without a new reCAPTCHA check;
            // a failed request forgets it, so a retry gets a fresh one.
            user?.run {
                service.requestAccess(
                    user.email,
                    user.firstname,
                    user.lastname,
                    userResponseToken,
                    this@RequestAccessActivity
                )
            } ?: run {
                val email = intent.getStringExtra("email")
                service.requestAccess(email, email, "", userResponseToken, this)
            }
        }
    }

    override fun showDescription() {
        descriptionTextView.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the button's listener, so later taps open the profile instead of sending another
     * request. Each call also restarts polling.
     */
    private fun showViewOrangizationProfileButton() {
        subTitleTextView.text = getString(R.string.RequestAccessActivity_subtitle_after_click)
        confirmButton.setPrimaryActionButtonText("View organization profile")
        confirmButton.setPrimaryButtonClickListener {
            disposable.addAll(
                venueRepository.getLocations(false)
                    .withDefaultThreading()
                    .subscribe({
                        // Only the first location returned is shown; an empty list leaves the
                        // screen unchanged.
                        if (it.isNotEmpty()) {
                            OptixNavUtils.Venue.showVenueLocationProfile(
                                this@RequestAccessActivity,
                                it.first().locationId
                            )
                        }
                    }, {
                        Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                    })
            )
        }

        // Poll the membership state every 15 seconds until the request is handled
        polling = true
        // Cancelling first keeps repeated calls, from onResume or from showDialog, from stacking
        // several timers on top of each other.
        timer.cancel()
        timer = Timer()
        // The first check runs 15,000 ms after scheduling and then every 15,000 ms. TimerTask runs
        // on the timer's own background thread, not the main thread.
        timer.scheduleAtFixedRate(object : TimerTask() {

            override fun run() {
                viewModel.checkMembership(true)
            }

        }, 15_000, 15_000)
    }

    override
    fun apiAuthService_RequestAccessSuccess() {
        // Storing this flag makes the membership check link visible the next time the screen is
        // created for the same venue and user.
        PersistenceUtil.setAccessRequestedInfo(
            this,
            APIVenueService.venue?.venueId ?: -1,
            APIAuthService.getUserId(this)
        )

        confirmButton.hideLoadingAnimation()
        animationView.playAnimation()
        showViewOrangizationProfileButton()
        Toast.makeText(this, "Request access sent.", Toast.LENGTH_LONG).show()
    }

    override
    fun apiAuthService_RequestAccessFailed(errorInfo: ErrorInfo) {
        // Clearing the token makes the next press fetch a new reCAPTCHA token instead of reusing
        // this one.
        userResponseToken = ""
        confirmButton.hideLoadingAnimation()
        hideLoadingScreen(false)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // polling stays true through onPause, which only cancels the timer, so returning to the
        // screen rebuilds the profile button and starts a fresh timer.
        if (polling) showViewOrangizationProfileButton()
    }

    override fun onPause() {
        super.onPause()
        // Stops membership checks while the screen is not in the foreground; the polling flag is
        // kept for onResume.
        timer.cancel()
        viewModel.onViewDetached()
    }

    override fun onDestroy() {
        // Disposing cancels any location lookup still running, so its callbacks cannot open a
        // profile from a destroyed activity.
        disposable.dispose()
        super.onDestroy()
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        // Opens the onboarding flow at page 0 with the assets supplied by the view model.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
        hideLoadingScreen(false)
    }

    override fun cancelTimer() {
        // Clearing the flag keeps onResume from starting polling again once the view model has
        // stopped it.
        polling = false
        timer.cancel()
    }

    override fun showDialog(
        approved: Boolean,
        pending: Boolean,
        pendingTimer: Boolean,
        email: String
    ) {
        // Approval is checked first and returns early, so the pending flag is ignored when
        // approved is true. Confirming the dialog asks the view model for the member id of the
        // given email.
        if (approved) {
            Dialogs.DialogCreator(this)
                .alert(
                    "Approved",
                    "Your access request has been approved."
                )
                .withPositive(
                    getString(R.string.apiError_OK),
                ) { _: DialogInterface?, _: Int ->
                    viewModel.getUserMemberId(email)
                }
                .show()
            return
        }
        // Both the pending and the wait dialogs leave the request open and call
        // showViewOrangizationProfileButton, which restarts the 15-second polling.
        if (pending){
            Dialogs.DialogCreator(this)
                .alert(
                    "Pending Approval",
                    "Your request is pending approval."
                )
                .withPositive(
                    getString(R.string.apiError_OK),
                ) { _: DialogInterface?, _: Int ->
                }
                .show()
            showViewOrangizationProfileButton()
            return
        } else {
            Dialogs.DialogCreator(this)
                .alert(
                    "Please wait a little while",
                    "Your request is pending approval. You can send a new request in 24 hours."
                )
                .withPositive(
                    getString(R.string.apiError_OK),
                ) { _: DialogInterface?, _: Int ->
                }
                .show()
            showViewOrangizationProfileButton()
            return
        }
    }

    /**
     * Only toggles the confirm button's own spinner; the full-screen loader is handled by
     * showRefreshing.
     */
    override fun showButtonRefreshing(refreshing: Boolean) {
        if (refreshing)
            confirmButton.showLoadingAnimation()
        else
            confirmButton.hideLoadingAnimation()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing)
            showLoadingScreen(animation)
        else
            hideLoadingScreen(animation)
    }

    override fun showError(errorInfo: ErrorInfo) {
        // Errors that arrive while the activity is not resumed are dropped without showing a
        // dialog.
        if (!isActivityResumed())
            return

        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }
}
