/*
 * Builds one button per entry of Issue.ALL_ISSUES and opens the summary screen for the tapped
 * issue, passing only its position in that list.
 */
package prilatia.net.optixapp.features.reportIssue

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/**
 * Picks the issue to report; its option, note, photo and workspace are chosen on the summary.
 */
class ReportIssueActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_issue)
        setupDefaultToolbar(R.string.report_issue_title)

        val issuesLayout: LinearLayout = findViewById(R.id.issuesLayout)
        // Buttons are added in list order, so each button's position is the index the summary
        // screen receives.
        Issue.ALL_ISSUES.forEachIndexed { position, issue ->
            issuesLayout.addView(Button(this).apply {
                text = issue.title
                setOnClickListener {
                    // This activity is not finished, so returning from the summary shows the list
                    // again.
                    startActivity(ReportFeedbackSummaryActivity.getStartingIntent(this@ReportIssueActivity, position))
                }
            })
        }
    }
}
