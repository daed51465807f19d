/*
 * Declares the contract between the issue summary screen and its view model. The view model holds
 * the chosen issue and its attachments, and calls back into the view to report added attachments,
 * the loading state and whether reporting worked.
 */
package prilatia.net.optixapp.features.reportIssue

import android.content.Intent
import java.io.File
import prilatia.net.optixapp.utilities.Lifecycle

interface ReportFeedbackLifecycle {

    /**
     * The kinds of attachment the view is told about through showAttachmentAdded.
     */
    enum class Attachment { PICTURE, NOTE, WORKSPACE }

    interface View : Lifecycle.View {
        fun showAttachmentAdded(attachment: Attachment)
        fun setRefreshing(refreshing: Boolean, animation: Boolean, success: Boolean)
        fun showIssueSuccessfullyReported()
        fun showIssueReportFailed()
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun setIssue(intent: Intent?)
        fun getIssue(): Issue?
        fun getNoteAttachment(): String?
        fun getWorkspaceAttachment(): Int
        fun getOverrideLocationId(): Int
        fun attachPicture(file: File)
        fun attachNote(note: String)
        fun attachWorkspace(workspaceId: Int, overrideLocationId: Int)
        fun onAttachmentActionCancelled()
        /**
         * selectedOption is an index into the issue's options. The summary screen passes
         * Int.MIN_VALUE when nothing is checked, and treats an IllegalArgumentException from this
         * call as no option chosen.
         */
        fun reportIssue(selectedOption: Int)
    }
}
