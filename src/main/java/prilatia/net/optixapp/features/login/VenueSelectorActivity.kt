/*
 * Lists venues and sends the user onward once one is tapped. On each resume the activity attaches
 * itself to VenueSelectorViewModel and asks for venues near the intent's coordinates, the
 * network's venues, or the user's own. The view model answers through the
 * VenueSelectorLifecycle.View callbacks. A tap hands the venue id to openNextActivity, and the
 * resulting LoginUserStatus comes back in showNextActivity. That method may call the view model
 * again, for a social login or for onboarding assets, and the assets path ends in
 * showOnBoardingResult.
 */
package prilatia.net.optixapp.features.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * Venues to choose from: those near the given coordinates, the network's venues, or the member's
 * own. The chosen venue decides the next step: onboarding for a member who is logged in (or signs
 * in with a social account), otherwise login, sign-up, complete registration or request access.
 */
class VenueSelectorActivity : GenericActivity(), VenueSelectorLifecycle.View {

    /**
     * Extra keys shared by getStartingIntent and the reads in onCreate, onResume and
     * showNextActivity, so a renamed key must change on both sides.
     */
    companion object {
        private const val EXTRA_LATITUDE = "latitude"
        private const val EXTRA_LONGITUDE = "longitude"
        private const val EXTRA_SOCIAL_USER_INFO = "social_user_info"
        private const val EXTRA_EMAIL = "email"

        /**
         * Coordinates are stored only as a pair. A latitude without a longitude adds neither, and
         * onResume, which checks only the latitude key, then falls back to the network or member
         * venues. The email is always put, even when null, and showNextActivity reads a missing
         * one as an empty string.
         */
        fun getStartingIntent(
            context: Context,
            latitude: Double? = null,
            longitude: Double? = null,
            socialUserInfo: SocialLoginUserInfo? = null,
            email: String? = null
        ): Intent = Intent(context, VenueSelectorActivity::class.java).apply {
            putExtra(EXTRA_EMAIL, email)
            if (latitude != null && longitude != null) {
                putExtra(EXTRA_LATITUDE, latitude)
                putExtra(EXTRA_LONGITUDE, longitude)
            }
            socialUserInfo?.let { putExtra(EXTRA_SOCIAL_USER_INFO, it) }
        }
    }

    private lateinit var viewModel: VenueSelectorViewModel
    private lateinit var authManager: AuthManager
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyTextView: TextView
    private val adapter = VenueAdapter()
    /**
     * Set once in onCreate. When present, any tapped venue continues as a social login instead of
     * the email flow.
     */
    private var socialUserInfo: SocialLoginUserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_selector)
        setupDefaultToolbar(R.string.venue_selector_title)
        val component = getAppComponent()
        authManager = component.authManager()
        viewModel = VenueSelectorViewModel(
            PrilatiaApplication.instance(this), component.venueRepository(), component.userRepository(),
            component.paymentRepository(), component.plansRepository(), component.productsRepository(), authManager
        )
        viewModel.initState(intent)
        // The as? cast yields null when the extra is missing or of another type.
        socialUserInfo = intent.getSerializableExtra(EXTRA_SOCIAL_USER_INFO) as? SocialLoginUserInfo

        progressBar = findViewById(R.id.progressBar)
        emptyTextView = findViewById(R.id.emptyTextView)
        findViewById<RecyclerView>(R.id.venueRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@VenueSelectorActivity)
            adapter = this@VenueSelectorActivity.adapter
        }
    }

    /**
     * Runs on every resume, so coming back from another screen attaches the view again and reloads
     * the list. The source is picked in order: a latitude extra, then a repository in network
     * mode, then the user's own venues. In network mode loadVenueNetwork gets true only for a user
     * who is not logged in.
     */
    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        when {
            intent.hasExtra(EXTRA_LATITUDE) -> viewModel.searchVenues()
            getAppComponent().venueRepository().isNetwork -> viewModel.loadVenueNetwork(!authManager.isLoggedIn)
            else -> viewModel.loadVenues()
        }
    }

    /**
     * Pairs with the attach in onResume, so attach and detach calls stay balanced across each
     * resume and pause.
     */
    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Also ends the progress bar. The empty message shows only for an empty list, for example a
     * search that found zero venues.
     */
    override fun showVenues(venues: List<VenueListItem>) {
        showRefreshing(false)
        adapter.venues = venues
        adapter.notifyDataSetChanged()
        emptyTextView.visibility = if (venues.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showRefreshing(refreshing: Boolean) {
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun showFullRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing)
            showLoadingScreen(animation)
        else
            hideLoadingScreen(animation)
    }

    /**
     * Does nothing when userStatus is null. A social login always wins, and a logged-in valid
     * member goes on to the onboarding assets. Everyone else gets a screen. A logged-in user who
     * is not a valid member always goes to request access. A logged-out user follows
     * LoginFlowUtil's flow, which may itself be request access. For example, a logged-out user
     * given a login flow opens LoginActivity with status.user's email, else the intent's, else an
     * empty string.
     */
    override fun showNextActivity(status: LoginUserStatus) {
        val userStatus = status.userStatus ?: return
        if (socialUserInfo != null) {
            viewModel.loginWithSocial()
            return
        }
        if (authManager.isLoggedIn && userStatus.isValidOrganizationMember()) {
            viewModel.getOnBoardingExtraAssets()
            return
        }
        // Hidden only on this branch, since the two branches above hand control back to the view
        // model and leave the loading screen as it is.
        showFullRefreshing(false, false)
        val email = intent.getStringExtra(EXTRA_EMAIL) ?: ""
        val flow = if (authManager.isLoggedIn) {
            LoginFlowUtil.FLOW_REQUEST_ACCESS
        } else {
            LoginFlowUtil.getNextLoginPageFlow(Features.with(this), userStatus, true)
        }
        if (flow == LoginFlowUtil.FLOW_REQUEST_ACCESS) {
            startActivity(Intent(this, RequestAccessActivity::class.java).putExtra("email", email))
        } else {
            startActivity(LoginActivity.getStartingIntent(this, status.user?.email ?: email, flow))
        }
    }

    override fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets) {
        // A non-strict check, so only the venue's required profile fields and properties count.
        // Page 2 is passed when nothing is missing and page 0 otherwise. The activity then
        // finishes, which takes it off the back stack.
        val page = if (OnBoardingAssets.checkAllRequirements(this, onBoardingAssets, false)) 2 else 0
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, page, onBoardingAssets)
        finish()
    }

    /**
     * Clears both the progress bar and the full loading screen first, so no indicator stays up
     * behind the dialog.
     */
    override fun showError(errorInfo: ErrorInfo) {
        showRefreshing(false)
        hideLoadingScreen(true)
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, null)
    }

    private inner class VenueAdapter : RecyclerView.Adapter<VenueAdapter.VenueViewHolder>() {
        var venues: List<VenueListItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VenueViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_venue, parent, false)
        )

        override fun getItemCount() = venues.size

        override fun onBindViewHolder(holder: VenueViewHolder, position: Int) {
            val venue = venues[position]
            holder.nameTextView.text = venue.name
            // Location names are joined with a comma and a space, e.g. "North, South". A venue
            // with no locations shows an empty line.
            holder.locationsTextView.text = venue.locations.joinToString(", ") { it.name }
            // Taps are dropped while isLoadingFullVenue reports true, so a second tap cannot start
            // another openNextActivity while one is loading.
            holder.itemView.setOnClickListener {
                if (!viewModel.isLoadingFullVenue()) viewModel.openNextActivity(venue.venueId)
            }
        }

        inner class VenueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameTextView: TextView = view.findViewById(R.id.venueNameTextView)
            val locationsTextView: TextView = view.findViewById(R.id.venueLocationsTextView)
        }
    }
}
