/*
 * Loads the resources of the member's selected venue location from the venue repository and lists
 * their names. Tapping one returns its id, location id and name to the caller as a RESULT_OK
 * result and closes the screen. Leaving without a tap returns no result, so the caller keeps its
 * earlier choice. The request is held in a CompositeDisposable that is cleared in onDestroy.
 */
package prilatia.net.optixapp.features.reportIssue

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * Lists the resources of the selected location; the chosen one is returned with its location.
 */
class WorkspaceSelectorActivity : GenericActivity() {
    companion object {
        /**
         * No workspace chosen.
         */
        const val DEFAULT_SELECTED_WORKSPACE = -1

        // The extras ReportFeedbackSummaryViewModel reads for the chosen workspace.
        const val WORKSPACE_ID = "workspace_id"
        const val OVERRIDE_LOCATION_ID = "override_location_id"
        const val WORKSPACE_NAME = "workspace_name"

        /**
         * Top and bottom padding of each row, in pixels, since setPadding takes raw pixels.
         */
        private const val ROW_PADDING = 24
    }

    /**
     * Holds the resource request so onDestroy can cancel it if the screen closes before the
     * request completes.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workspace_selector)
        setupDefaultToolbar(R.string.workspace_selector_title)

        val workspacesLayout: LinearLayout = findViewById(R.id.workspacesLayout)
        val locationId = PersistenceUtil.getSelectedVenueLocationId(this)
        showLoadingScreen()
        disposable.add(
            getAppComponent().venueRepository().getResources(locationId = locationId.toString())
                .subscribe({ resources ->
                    hideLoadingScreen(immediate = false)
                    // Emptied before filling, so the layout shows only this result.
                    workspacesLayout.removeAllViews()
                    // An empty result shows a single 'none' row, and the loop below then adds
                    // nothing.
                    if (resources.isEmpty()) {
                        workspacesLayout.addView(TextView(this).apply { setText(R.string.workspace_selector_none) })
                    }
                    resources.map { it.resourceFragment }.forEach { resource ->
                        workspacesLayout.addView(TextView(this).apply {
                            text = resource.name
                            setPadding(0, ROW_PADDING, 0, ROW_PADDING)
                            setOnClickListener {
                                // Both ids are converted with toInt, so the extras are Ints, as
                                // the summary screen's getIntExtra calls expect.
                                setResult(RESULT_OK, Intent()
                                    .putExtra(WORKSPACE_ID, resource.resource_id.toInt())
                                    .putExtra(OVERRIDE_LOCATION_ID, resource.location.location_id.toInt())
                                    .putExtra(WORKSPACE_NAME, resource.name))
                                // Finishing right after setResult delivers this result to the
                                // summary screen's onActivityResult under REQUEST_WORKSPACE.
                                finish()
                            }
                        })
                    }
                }, {
                    hideLoadingScreen(immediate = false)
                    // On failure the parsed error is shown in a dialog with an Ok button; the list
                    // stays empty and no result is set.
                    ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok(), null, null)
                })
        )
    }

    override fun onDestroy() {
        // clear disposes the pending request, so its callbacks don't run against a destroyed
        // activity.
        disposable.clear()
        super.onDestroy()
    }
}
