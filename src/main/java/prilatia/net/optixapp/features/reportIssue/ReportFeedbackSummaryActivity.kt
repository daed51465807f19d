/*
 * Hosts the summary step of reporting an issue. It builds radio buttons for the chosen issue's
 * options, gathers a note, a camera photo and a workspace, and hands them to a
 * ReportFeedbackSummaryViewModel, which reports the issue. Photos and workspaces come back through
 * onActivityResult, told apart by two request codes. The view model answers through the View
 * callbacks, which rebuild the attachments summary or close the screen on success. The view model
 * must be attached and given the intent before getIssue is read in onCreate.
 */
package prilatia.net.optixapp.features.reportIssue

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import java.io.File

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.PhotoUtil

/**
 * The picked issue: choose its option, attach a note, a photo and a workspace, and report it.
 */
class ReportFeedbackSummaryActivity : GenericActivity(), ReportFeedbackLifecycle.View {
    companion object {
        /**
         * Extra holding the issue's position in Issue.ALL_ISSUES, set by getStartingIntent.
         */
        const val EXTRA_ISSUE_POSITION = "extra:picker_issue_position"
        /**
         * Request codes that onActivityResult uses to tell a camera result from a workspace
         * selection.
         */
        private const val REQUEST_PHOTO = 1
        private const val REQUEST_WORKSPACE = 2

        @JvmStatic
        fun getStartingIntent(context: Context, issuePosition: Int): Intent =
            Intent(context, ReportFeedbackSummaryActivity::class.java).putExtra(EXTRA_ISSUE_POSITION, issuePosition)
    }

    private lateinit var viewModel: ReportFeedbackLifecycle.ViewModel
    private lateinit var optionsRadioGroup: RadioGroup
    private lateinit var noteEditText: EditText
    private lateinit var attachmentsTextView: TextView
    /**
     * File the camera was asked to write into. It is set only while a capture is outstanding and
     * is cleared as soon as that capture's result arrives.
     */
    private var pendingPhoto: File? = null
    /**
     * Set once a PICTURE attachment is reported and never cleared here, so the summary keeps
     * listing the photo.
     */
    private var photoAttached = false
    /**
     * Name of the last chosen workspace, used only for the attachments summary; the view model
     * receives just the ids.
     */
    private var workspaceName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_feedback_summary)
        setupDefaultToolbar(R.string.report_issue_title)

        optionsRadioGroup = findViewById(R.id.optionsRadioGroup)
        noteEditText = findViewById(R.id.noteEditText)
        attachmentsTextView = findViewById(R.id.attachmentsTextView)

        viewModel = ReportFeedbackSummaryViewModel(PrilatiaApplication.instance(this), getAppComponent().venueRepository())
        // Attached for the whole life of the screen: detaching deletes the attached photo, which
        // must survive trips to the camera and the workspace list.
        viewModel.onViewAttached(this)
        // Must come before getIssue below, which returns the issue picked by this intent's extra.
        viewModel.setIssue(intent)

        // The !! makes the screen fail at once if the view model has no issue for the intent.
        val issue = viewModel.getIssue()!!
        findViewById<TextView>(R.id.issueTitleTextView).text = issue.title
        issue.options.forEachIndexed { index, option ->
            optionsRadioGroup.addView(RadioButton(this).apply {
                text = option.title
                // The option's index is stored as the tag, and submit reads it back to tell the
                // view model which option was checked.
                tag = index
            })
        }
        findViewById<Button>(R.id.photoButton).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.workspaceButton).setOnClickListener {
            startActivityForResult(Intent(this, WorkspaceSelectorActivity::class.java), REQUEST_WORKSPACE)
        }
        findViewById<Button>(R.id.submitButton).setOnClickListener { submit() }
    }

    /**
     * Paired with the single attach in onCreate, so the view model stays attached while the camera
     * or workspace screen is in front.
     */
    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    private fun takePhoto() {
        // A failure to create the target file is handled like a missing file: the user gets a
        // toast and no capture starts.
        val file = try {
            PhotoUtil.createFileInExternalPictureFilesDir(this)
        } catch (e: java.io.IOException) {
            null
        }
        if (file == null) {
            Toast.makeText(this, R.string.report_issue_no_camera, Toast.LENGTH_LONG).show()
            return
        }
        // Remembered because onActivityResult checks this file, not the returned intent, to see
        // whether a photo was taken.
        pendingPhoto = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.contentUriFromFile(this, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHOTO) {
            // With no pending file there is nothing to attach or delete, so the result is ignored.
            val file = pendingPhoto ?: return
            pendingPhoto = null
            // Both checks are needed, because a camera can return RESULT_OK yet leave a
            // zero-length file.
            if (resultCode == RESULT_OK && file.length() > 0) {
                viewModel.attachPicture(file)
            } else {
                // The unused or empty file is deleted before the view model is told the action was
                // cancelled.
                file.delete()
                viewModel.onAttachmentActionCancelled()
            }
        } else if (requestCode == REQUEST_WORKSPACE && resultCode == RESULT_OK && data != null) {
            // A cancelled selection or missing data skips this branch, leaving any earlier
            // workspace and its name in place.
            workspaceName = data.getStringExtra(WorkspaceSelectorActivity.WORKSPACE_NAME)
            viewModel.attachWorkspace(
                data.getIntExtra(WorkspaceSelectorActivity.WORKSPACE_ID, WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE),
                data.getIntExtra(WorkspaceSelectorActivity.OVERRIDE_LOCATION_ID, -1)
            )
        }
    }

    private fun submit() {
        // Trimmed, so a note of only spaces attaches nothing.
        val note = noteEditText.text.toString().trim()
        if (note.isNotEmpty()) viewModel.attachNote(note)
        // checkedRadioButtonId is -1 when nothing is checked. findViewById then returns null, and
        // the index falls back to Int.MIN_VALUE.
        val checked = optionsRadioGroup.findViewById<RadioButton>(optionsRadioGroup.checkedRadioButtonId)
        try {
            // An IllegalArgumentException from reportIssue is shown as a prompt to choose an
            // option, and the screen stays as it is.
            viewModel.reportIssue(checked?.tag as Int? ?: Int.MIN_VALUE)
        } catch (e: IllegalArgumentException) {
            Toast.makeText(this, R.string.report_issue_choose_option, Toast.LENGTH_LONG).show()
        }
    }

    override fun showAttachmentAdded(attachment: ReportFeedbackLifecycle.Attachment) {
        // Only the photo needs a flag here: the note is read back from the view model and the
        // workspace from workspaceName.
        if (attachment == ReportFeedbackLifecycle.Attachment.PICTURE) photoAttached = true
        // Rebuilt in full on every call, with one line per present attachment in the order note,
        // photo, workspace. For example, a note and a workspace give two lines.
        attachmentsTextView.text = listOfNotNull(
            viewModel.getNoteAttachment()?.let { getString(R.string.report_issue_note_added) },
            if (photoAttached) getString(R.string.report_issue_photo_added) else null,
            workspaceName?.let { getString(R.string.report_issue_workspace_added, it) }
        ).joinToString("\n")
    }

    override fun setRefreshing(refreshing: Boolean, animation: Boolean, success: Boolean) {
        // The loading screen's instant flag is the opposite of animation. Hiding is never
        // immediate, and success does not change what is shown.
        if (refreshing) showLoadingScreen(!animation) else hideLoadingScreen(immediate = false)
    }

    override fun showIssueSuccessfullyReported() {
        Toast.makeText(this, R.string.report_issue_success, Toast.LENGTH_LONG).show()
        // Finishing leads to onDestroy, which detaches the view model.
        finish()
    }

    override fun showIssueReportFailed() {
        // The screen stays open so the user can submit again.
        Toast.makeText(this, R.string.report_issue_failed, Toast.LENGTH_LONG).show()
    }
}
