/*
 * Collects and submits an issue report for a venue. setIssue reads the chosen issue, workspace and
 * optional location override from the Intent. The attach methods gather an optional picture path,
 * note and workspace, and each tells the view which attachment was added. reportIssue checks the
 * selected option, sends everything through the repository for the venue's selected location or
 * the override, and reports success or failure to the view. setIssue must run before reportIssue,
 * which dereferences the issue directly. The temporary picture file is deleted after a successful
 * report and when the view detaches.
 */
package prilatia.net.optixapp.features.reportIssue

import android.content.Intent

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.File

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

import timber.log.Timber

class ReportFeedbackSummaryViewModel @Inject constructor(
    private val app: PrilatiaApplication,
    private val repository: VenueRepository
) : ReportFeedbackLifecycle.ViewModel {

    private var view: ReportFeedbackLifecycle.View? = null
    private var issue: Issue? = null
    private val disposable = CompositeDisposable()
    private var currentPhotoPath: String? = null
    private var noteAttachment: String? = null
    private var selectedWorkspaceId = WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE
    /**
     * A value of -1 means no override; reportIssue uses the override only when it is positive.
     */
    private var overrideLocationId = -1


    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ReportFeedbackLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
        // Detaching also removes any picture that was taken but not sent.
        deleteTemporaryPictureFromCache()
    }

    override fun setIssue(intent: Intent?) {
        // The intent must carry the picker position extra, or this throws.
        if (intent == null || intent.hasExtra("extra:picker_issue_position").not())
            throw IllegalArgumentException("Start this activity with starter methods")

        val pickedIssuePosition = intent.getIntExtra("extra:picker_issue_position", -1)
        try {
            // An out-of-range position is rethrown as IllegalArgumentException that lists the
            // available issues.
            issue = Issue.ALL_ISSUES[pickedIssuePosition]
        } catch (exception: IndexOutOfBoundsException) {
            throw IllegalArgumentException("You must pass position within bounds of all available issues in ${Issue.ALL_ISSUES}")
        }

        val workspaceId =
            intent.getIntExtra(
                "workspace_id",
                WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE
            )

        val overrideLocationId = intent.getIntExtra("override_location_id", -1)

        // A missing workspace extra gives the default id, and attachWorkspace ignores negative
        // ids.
        attachWorkspace(workspaceId, overrideLocationId)
    }

    override fun getIssue() = issue
    override fun getNoteAttachment() = noteAttachment
    override fun getWorkspaceAttachment() = selectedWorkspaceId
    override fun getOverrideLocationId() = overrideLocationId

    override fun attachPicture(file: File) {
        currentPhotoPath = file.path
        view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.PICTURE)
    }

    override fun attachNote(note: String) {
        noteAttachment = note
        view!!.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.NOTE)
    }

    override fun attachWorkspace(workspaceId: Int, overrideLocationId: Int) {
        // A negative id, such as -1, leaves both the workspace and the override unchanged and
        // shows nothing.
        if (workspaceId > -1) {
            selectedWorkspaceId = workspaceId
            this.overrideLocationId = overrideLocationId
            view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.WORKSPACE)
        }
    }

    override fun onAttachmentActionCancelled() {
        // Forgetting the path keeps a cancelled picture out of the report and out of later
        // cleanup.
        this.currentPhotoPath = null
    }

    override fun reportIssue(selectedOption: Int) {
        // With three options, only 0, 1 and 2 are accepted.
        if (selectedOption < 0 || selectedOption >= issue!!.options.size) {
            throw IllegalArgumentException("You must pass valid option.")
        }
        // The stored issue is replaced by the result carrying the chosen option, and a
        // selectedOption of Int.MIN_VALUE is rejected below.
        issue = Issue.withSelectedOption(issue, selectedOption)

        if (Int.MIN_VALUE == issue!!.selectedOption) {
            throw IllegalArgumentException("You must pass valid option.")
        }

        val currentIssue = this.issue ?: throw IllegalArgumentException("You must first select issue to report.")
        val file: File? = currentPhotoPath?.let { File(it) }

        disposable.add(
            repository.selectedLocationId.flatMap {
                // With override -1 and selected location 7, the report goes to 7; with override
                // 12, it goes to 12.
                val locationId = if (overrideLocationId > 0) overrideLocationId else it
                repository.reportIssue(currentIssue, locationId, selectedWorkspaceId, noteAttachment, file)

            }
                .withDefaultThreading()
                .subscribe(
                    {
                        AmplitudeAnalytics.trackEvent(app, LogEvents.REPORT_AN_ISSUE_SUCCESS)
                        view?.setRefreshing(false, false, true)
                        view?.showIssueSuccessfullyReported()
                        // The picture is removed only after success, so a failed report keeps it
                        // for another attempt.
                        deleteTemporaryPictureFromCache()
                    },
                    {
                        Timber.e(it)
                        AmplitudeAnalytics.trackEvent(app, LogEvents.REPORT_AN_ISSUE_FAILED)
                        view?.setRefreshing(false, false, false)
                        view?.showIssueReportFailed()
                    }
                )
        )

        // Turns on the progress indicator once the request is set up; both result callbacks turn
        // it off again.
        view?.setRefreshing(true, false, true)
    }

    private fun deleteTemporaryPictureFromCache() {
        // Deletes only when a path is set and the file still exists; the result of delete is not
        // checked.
        if (currentPhotoPath != null) {
            val tempFile = File(currentPhotoPath!!)
            if (tempFile.exists())
                tempFile.delete()
        }
    }
}
