/*
 * Drives the report-issue screens under Robolectric. A helper logs in, loads venue locations,
 * clicks the Internet entry on ReportIssueActivity and builds ReportFeedbackSummaryActivity from
 * the intent that click started. Each test then works the summary screen directly and feeds it the
 * camera and workspace results by hand. It checks the outcome through the latest toast, whether
 * the activity is finishing, and the rows in the issues table.
 */
package prilatia.net.optixapp.reportissue

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.reportIssue.ReportFeedbackSummaryActivity
import prilatia.net.optixapp.features.reportIssue.ReportIssueActivity
import prilatia.net.optixapp.features.reportIssue.WorkspaceSelectorActivity
import prilatia.net.optixapp.testing.AppTest

class ReportIssueScreensTest : AppTest() {

    /** Picks the first issue (Internet) on the picker and opens its summary. */
    private fun openSummary(): ReportFeedbackSummaryActivity {
        login()
        // Waits until getLocations completes before the picker is created, so the picker is set up
        // after the locations are fetched.
        component.venueRepository().getLocations(true).await()
        val picker = Robolectric.buildActivity(ReportIssueActivity::class.java).setup().get()
        val issues = picker.findViewById<LinearLayout>(R.id.issuesLayout)
        (0 until issues.childCount).map { issues.getChildAt(it) }.first { it is Button && it.text == "Internet" }.performClick()
        // The summary is built from the intent that the Internet click started, so it receives
        // that issue; nextStartedActivity takes that intent off the shadow's queue.
        return Robolectric.buildActivity(ReportFeedbackSummaryActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
    }

    @Test
    fun reportingAnIssueWithANotePhotoAndWorkspaceStoresIt() {
        // Marks external storage as mounted, because the photo step below reads the app's external
        // pictures directory through !!.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val summary = openSummary()
        assertEquals("Internet", summary.findViewById<TextView>(R.id.issueTitleTextView).text)

        summary.findViewById<Button>(R.id.photoButton).performClick()
        // Clicking the photo button starts an activity for result; by then exactly one file must
        // exist in the external pictures directory, as single() on the next line requires.
        val camera = shadowOf(summary).nextStartedActivityForResult
        val photo = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Puts a few bytes into that file before the camera result is delivered, so the summary
        // finds content there even though the result intent carries no data.
        photo.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte()))
        shadowOf(summary).receiveResult(camera.intent, Activity.RESULT_OK, null)

        summary.findViewById<Button>(R.id.workspaceButton).performClick()
        val selectorRequest = shadowOf(summary).nextStartedActivityForResult
        // The selector is built from the summary's own request intent, and its list fills in after
        // setup, hence the wait for children.
        val selector = Robolectric.buildActivity(WorkspaceSelectorActivity::class.java, selectorRequest.intent).setup().get()
        val workspaces = selector.findViewById<LinearLayout>(R.id.workspacesLayout)
        awaitUntil { workspaces.childCount > 0 }
        (0 until workspaces.childCount).map { workspaces.getChildAt(it) as TextView }.first { it.text == "Harbour Room" }.performClick()
        // Choosing the row sets WORKSPACE_ID 601 in the selector's result, and receiveResult then
        // hands that result back to the summary.
        assertEquals(601, shadowOf(selector).resultIntent.getIntExtra(WorkspaceSelectorActivity.WORKSPACE_ID, -1))
        shadowOf(summary).receiveResult(selectorRequest.intent, Activity.RESULT_OK, shadowOf(selector).resultIntent)

        (summary.findViewById<RadioGroup>(R.id.optionsRadioGroup).getChildAt(0) as RadioButton).performClick()
        summary.findViewById<EditText>(R.id.noteEditText).setText("The Wi-Fi drops every hour")
        summary.findViewById<Button>(R.id.submitButton).performClick()
        // Submission completes after the click returns, so the test waits for the summary to
        // finish before reading the toast and the table.
        awaitUntil { summary.isFinishing }

        assertEquals(app.getString(R.string.report_issue_success), ShadowToast.getTextOfLatestToast())
        val issue = table("issues").single()
        assertEquals("internet" to "wi-fi", issue["category1"] to issue["category2"])
        assertEquals("The Wi-Fi drops every hour", issue["notes"])
        assertEquals(601, issue["ws_id"].toString().toDouble().toInt())
        assertNotNull(issue["image"])
    }

    @Test
    fun aReportTheServerRefusesIsShownAsFailed() {
        val summary = openSummary()
        (summary.findViewById<RadioGroup>(R.id.optionsRadioGroup).getChildAt(0) as RadioButton).performClick()
        // With server reset before submitting, the submit ends in the report_issue_failed toast
        // and the summary stays open.
        server.reset()
        summary.findViewById<Button>(R.id.submitButton).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.report_issue_failed) }
        assertFalse(summary.isFinishing)
    }

    @Test
    fun submittingWithNoOptionChosenIsRefused() {
        val summary = openSummary()
        summary.findViewById<EditText>(R.id.noteEditText).setText("Slow")
        // No radio option was clicked, so the submit is refused with the choose_option toast even
        // though a note is filled in, and no issues row is written.
        summary.findViewById<Button>(R.id.submitButton).performClick()
        awaitUntil { true }
        assertEquals(app.getString(R.string.report_issue_choose_option), ShadowToast.getTextOfLatestToast())
        assertFalse(summary.isFinishing)
        assertTrue(table("issues").isEmpty())
    }
}
