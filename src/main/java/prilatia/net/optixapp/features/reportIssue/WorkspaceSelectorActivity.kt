package prilatia.net.optixapp.features.reportIssue

import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class WorkspaceSelectorActivity : GenericActivity() {
    companion object {
        /**
         * No workspace chosen.
         */
        const val DEFAULT_SELECTED_WORKSPACE = -1

        // The extras ReportFeedbackSummaryViewModel reads for the chosen workspace.
        const val WORKSPACE_ID = "workspace_id"
        const val OVERRIDE_LOCATION_ID = "override_location_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
