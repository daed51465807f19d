/*
 * Wires the login screen to LoginOnboardingViewModel. Button taps read the form, and
 * authentication goes through APIAuthService, or through SafetyNet reCAPTCHA plus the view model.
 * The view model answers through the LoginOnboardingLifecycle.View callbacks: loading state, venue
 * list, errors, loggedIn and nextActivity. The view model is attached only between onResume and
 * onPause. At each step the venue repository's selection decides whether a venue must be picked
 * first.
 */
package prilatia.net.optixapp.features.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.gms.safetynet.SafetyNet
import timber.log.Timber

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.social.SocialSignInProvider
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

/**
 * The launcher: it first asks whether the app serves a network, then a logged-in member goes home
 * and anyone else logs in to the selected venue. With no venue selected yet, a login looks up the
 * member's venues by email afterwards and one is chosen inline, and a sign-up first chooses a
 * venue in VenueSelectorActivity: one of the network, or one near the device's newest known
 * location when the app is not a network. The flow extra (LoginFlowUtil) makes the name form
 * complete a registration instead of signing up.
 */
class LoginActivity : GenericActivity(), LoginOnboardingLifecycle.View {

    /**
     * Intent extra keys, and the site key passed to SafetyNet's reCAPTCHA check in signup.
     */
    companion object {
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_FLOW = "flow"
        private const val RECAPTCHA_SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY"

        /**
         * The email prefills the form. Flow is one of the LoginFlowUtil constants, and only
         * FLOW_COMPLETE_REGISTRATION changes the form's behaviour.
         */
        fun getStartingIntent(context: Context, email: String, flow: Int): Intent =
            Intent(context, LoginActivity::class.java)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_FLOW, flow)
    }

    /**
     * Set only when onCreate does not navigate home early, so onResume and onPause check
     * isInitialized first.
     */
    private lateinit var viewModel: LoginOnboardingViewModel
    private lateinit var venueRepository: VenueRepository
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var venueListLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = getAppComponent()
        venueRepository = component.venueRepository()
        // Only errors of this check are logged; its value is not read here.
        venueRepository.getIsNetwork().subscribe({}, { Timber.e(it) })
        // Both conditions are needed to skip login. Returning before setContentView leaves every
        // lateinit field unset.
        if (component.authManager().isLoggedIn && component.venueManager().isVenueSelected) {
            OptixNavUtils.navigateToHomeAndClearStack(this)
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        viewModel = LoginOnboardingViewModel(
            PrilatiaApplication.instance(this), venueRepository, component.userRepository(),
            component.paymentRepository(), component.plansRepository(), component.productsRepository()
        )

        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        venueListLayout = findViewById(R.id.venueListLayout)
        // An email in the intent wins over the cached address.
        emailEditText.setText(intent.getStringExtra(EXTRA_EMAIL) ?: APIAuthService.getCachedEmailAddress(this))

        // A missing flow extra counts as FLOW_LOGIN.
        val completeRegistration =
            intent.getIntExtra(EXTRA_FLOW, LoginFlowUtil.FLOW_LOGIN) == LoginFlowUtil.FLOW_COMPLETE_REGISTRATION
        val signupButton = findViewById<Button>(R.id.signupButton)
        if (completeRegistration) {
            signupButton.setText(R.string.login_complete_registration_button)
        }

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val email = enteredEmail() ?: return@setOnClickListener
            login(email)
        }
        // Checks run in order. With no venue selected, the venue selector opens without checking
        // the names. Otherwise both names must be non-empty, and then the flow picks either
        // registration completion, which skips reCAPTCHA, or a reCAPTCHA-checked sign-up. Example:
        // a venue is selected, the first name is "Ann" and the last name is blank, which gives the
        // missing-name error.
        signupButton.setOnClickListener {
            val email = enteredEmail() ?: return@setOnClickListener
            val firstName = firstNameEditText.text.toString().trim()
            val lastName = lastNameEditText.text.toString().trim()
            if (!venueRepository.isVenueSelected) {
                startVenueSelector(email = email)
            } else if (firstName.isEmpty() || lastName.isEmpty()) {
                showError(missingField(R.string.login_missing_name_title, R.string.login_missing_name))
            } else if (completeRegistration) {
                viewModel.completeRegistration(email, firstName, lastName, passwordEditText.text.toString())
            } else {
                signup(email, firstName, lastName)
            }
        }
        // Social sign-in always goes to the venue selector with the provider's user info, even
        // when a venue is already selected.
        findViewById<Button>(R.id.socialButton).setOnClickListener {
            val email = enteredEmail() ?: return@setOnClickListener
            startVenueSelector(socialUserInfo = SocialSignInProvider.signIn(email))
        }
    }

    /**
     * The device location is read only when the app is not a network and no venue is selected.
     * blockingGet waits on the calling thread for the first last-known location, and an empty
     * result gives null coordinates.
     */
    private fun startVenueSelector(email: String? = null, socialUserInfo: SocialLoginUserInfo? = null) {
        val location = if (venueRepository.isNetwork || venueRepository.isVenueSelected) null
            else RxLocationProvider(PrilatiaApplication.instance(this)).lastKnownLocation.firstElement().blockingGet()
        startActivity(VenueSelectorActivity.getStartingIntent(this, location?.latitude, location?.longitude, socialUserInfo, email))
    }

    override fun onResume() {
        super.onResume()
        // Attach and detach pair with onResume and onPause; the guard covers the early return in
        // onCreate.
        if (::viewModel.isInitialized) viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        if (::viewModel.isInitialized) viewModel.onViewDetached()
    }

    /**
     * Returns the trimmed email, or null after showing the missing-email dialog; every button
     * stops on null.
     */
    private fun enteredEmail(): String? {
        val email = emailEditText.text.toString().trim()
        if (email.isEmpty()) {
            showError(missingField(R.string.login_missing_email_title, R.string.login_missing_email))
            return null
        }
        return email
    }

    private fun missingField(titleRes: Int, messageRes: Int) =
        ErrorInfo(ErrorOrigin.CUSTOM, getString(titleRes), getString(messageRes))

    /**
     * showRefreshing(false) and showError hide the loading screen again. The password is sent as
     * typed, untrimmed, unlike the email.
     */
    private fun login(email: String) {
        showRefreshing(true, true)
        APIAuthService(this).login(this, email, passwordEditText.text.toString(), viewModel)
    }

    private fun signup(email: String, firstName: String, lastName: String) {
        // reCAPTCHA runs before the sign-up request. On failure only a toast appears, and no
        // loading screen was shown.
        SafetyNet.getClient(this).verifyWithRecaptcha(RECAPTCHA_SITE_KEY)
            .addOnSuccessListener { response ->
                viewModel.signupUser(email, firstName, lastName, passwordEditText.text.toString(), response.tokenResult ?: "")
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing)
            showLoadingScreen(animation)
        else
            hideLoadingScreen(animation)
    }

    override fun showUserVenueList(venues: List<VenueListItem>, email: String) {
        showRefreshing(false, true)
        // Keeps the first child and removes the buttons of any earlier list, so repeated calls
        // don't stack them.
        venueListLayout.removeViews(1, venueListLayout.childCount - 1)
        // An empty list hides the layout and shows the no-venue error instead of buttons.
        venueListLayout.visibility = if (venues.isEmpty()) View.GONE else View.VISIBLE
        if (venues.isEmpty()) {
            showError(ErrorInfo(ErrorOrigin.CUSTOM, getString(R.string.login_no_venue_title), getString(R.string.login_no_venue)))
            return
        }
        venues.forEach { venue ->
            venueListLayout.addView(Button(this).apply {
                text = venue.name
                // Each button carries its venue and the email for chooseVenue.
                setOnClickListener { chooseVenue(venue, email) }
            })
        }
    }

    /**
     * Before login the chosen venue is the one to log in to; after a network login it is the
     * venue the app continues with, as that venue's member.
     */
    private fun chooseVenue(venue: VenueListItem, email: String) {
        venueRepository.venueId = venue.venueId
        if (getAppComponent().authManager().isLoggedIn) {
            // With no membership on the list item, no member id is stored.
            venue.membership?.let { APIAuthService.setMemberId(this, it.memberId, Member.MemberStatus.fromRaw(it.memberStatus)) }
            viewModel.prepareAppAssets(email, true)
        } else {
            login(email)
        }
    }

    override fun loggedIn(user: User) {
        // Falls back to the typed email when the user record's email is empty.
        val email = user.email.ifEmpty { emailEditText.text.toString().trim() }
        // With no venue yet, the view model finishes the network login; with a venue selected,
        // setup goes straight to the app assets.
        if (!venueRepository.isVenueSelected) {
            viewModel.finishNetworkLogin(email)
        } else {
            viewModel.prepareAppAssets(email, true)
        }
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        // Onboarding starts at page 0 when it is required and at page 2 otherwise. Finishing keeps
        // login out of the back stack.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, if (onBoardingAssets.onBoardingRequired) 0 else 2, onBoardingAssets)
        finish()
    }

    override fun showError(errorInfo: ErrorInfo) {
        // Every error also ends the loading screen.
        hideLoadingScreen(true)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }
}
