/*
 * Base activity that other screens extend. It loads the venue once when a subclass asks for it,
 * tracks whether the screen is resumed, and draws a full-screen loading overlay over the content
 * view. showLoadingScreen creates the overlay lazily and rebuilds it once detached, and
 * hideLoadingScreen or loadingScreenAnimationCompleted hide it again. logout clears stored state
 * and the held venue before going to login.
 */
package prilatia.net.optixapp.activities

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.di.AppComponent
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Base screen: default toolbar, a full-screen loading overlay and logout.
 */
open class GenericActivity : AppCompatActivity() {

    /**
     * Set before super.onCreate by screens that read the current venue; onCreate then loads the
     * venue when none is held yet.
     */
    var requireVenueInfo = false

    /**
     * The private setter limits changes to this class, which makes them through
     * setAllowTermsAndConditionsCheck.
     */
    protected var termsAndConditionsCheckAllowed = true
        private set

    private var activityResumed = false
    private var loadingOverlay: FrameLayout? = null
    private val venueDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when a venue is already held. Success needs no handling here, and a failure
        // opens an error dialog.
        if (requireVenueInfo && APIVenueService.venue == null) {
            venueDisposable.add(
                getAppComponent().venueRepository().getVenue(false)
                    .withDefaultThreading()
                    .subscribe({}, {
                        ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok())
                    })
            )
        }
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
    }

    override fun onPause() {
        activityResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Disposes the venue load, so its error callback cannot open a dialog after the activity
        // is gone.
        venueDisposable.clear()
        super.onDestroy()
    }

    fun getAppComponent(): AppComponent = PrilatiaApplication.appComponent(this)

    fun isActivityResumed(): Boolean = activityResumed

    fun setAllowTermsAndConditionsCheck(allow: Boolean) {
        termsAndConditionsCheckAllowed = allow
    }

    fun setupDefaultToolbar(title: String) {
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupDefaultToolbar(@StringRes titleRes: Int) {
        setupDefaultToolbar(getString(titleRes))
    }

    fun showLoadingScreen(instant: Boolean = false) {
        // setContentView drops views added earlier, so a detached overlay is built again.
        val overlay = loadingOverlay?.takeIf { it.parent != null } ?: createLoadingOverlay().also { loadingOverlay = it }
        // Stops a running fade-out, whose end action would otherwise hide the overlay just shown.
        overlay.animate().cancel()
        // Raised above views added after it; its elevation of 100 also keeps it above elevated
        // siblings.
        overlay.bringToFront()
        overlay.visibility = View.VISIBLE
        if (instant) {
            overlay.alpha = 1f
        } else {
            // Example: called at alpha 0, the overlay turns visible and reaches alpha 1 over 200
            // ms, and it blocks taps from the start because it is clickable.
            overlay.animate().alpha(1f).setDuration(LOADING_FADE_MILLIS)
        }
    }

    /**
     * immediate = true removes the overlay at once and reports loadingScreenAnimationCompleted();
     * otherwise the overlay fades out.
     */
    fun hideLoadingScreen(immediate: Boolean) {
        val overlay = loadingOverlay ?: return
        // An overlay that was never shown or is already hidden is left alone, so no completion
        // callback runs for it.
        if (overlay.visibility != View.VISIBLE) return
        overlay.animate().cancel()
        if (immediate) {
            overlay.visibility = View.GONE
            loadingScreenAnimationCompleted()
        } else {
            // The end action only hides the view, so the overlay stays attached and the next show
            // reuses it.
            overlay.animate().alpha(0f).setDuration(LOADING_FADE_MILLIS)
                .withEndAction { overlay.visibility = View.GONE }
        }
    }

    open fun loadingScreenAnimationCompleted() {
        // Overridable hook; the default hides the overlay but keeps it attached.
        loadingScreenAnimationCompleted(false)
    }

    /**
     * Ends the loading screen; with removeOverlay the overlay view is also taken out of the
     * content, so the next showLoadingScreen builds a fresh one.
     */
    fun loadingScreenAnimationCompleted(removeOverlay: Boolean) {
        val overlay = loadingOverlay ?: return
        overlay.animate().cancel()
        overlay.visibility = View.GONE
        if (removeOverlay) {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            loadingOverlay = null
        }
    }

    fun logout() {
        // Stored state is cleared first, then the held venue, so the next screen with
        // requireVenueInfo loads the venue again.
        PersistenceUtil(PrilatiaApplication.instance(this)).flush()
        APIVenueService.venue = null
        OptixNavUtils.navigateToLogin(this)
    }

    private fun createLoadingOverlay(): FrameLayout {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@GenericActivity, R.color.loading_overlay))
            // Clickable and focusable, so touches and focus stop at the overlay instead of
            // reaching the screen below.
            isClickable = true
            isFocusable = true
            alpha = 0f
            elevation = 100f
        }
        overlay.addView(
            ProgressBar(this),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        // Attached to the window's content frame with match-parent size, so it covers the whole
        // layout the subclass set.
        findViewById<ViewGroup>(android.R.id.content).addView(
            overlay,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        return overlay
    }

    companion object {
        private const val LOADING_FADE_MILLIS = 200L
    }
}
