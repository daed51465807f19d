/*
 * Loads one resource assignment by id through a GraphQL query and fills in its name, date range,
 * price and status. The result is checked for GraphQL errors and reduced to the assignment
 * fragment. Any failure is rewritten with the query's details before it reaches the subscriber,
 * which shows either the data or an error dialog. The request is held in a CompositeDisposable
 * that is cleared in onDestroy.
 */
package prilatia.net.optixapp.features.resourceAssignments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.apollographql.apollo3.rx3.rxSingle

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.GetResourceAssignmentDetailQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.fragment.AssignmentFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * One resource assignment: the resource, its dates, price and status.
 */
class ResourceAssignmentDetailActivity : GenericActivity() {
    companion object {
        /**
         * Extra holding the id of the assignment to load, set by getStartingIntent.
         */
        const val ASSIGNMENT_ID = "assignment_id"

        @JvmStatic
        fun getStartingIntent(context: Context, assignmentId: String): Intent =
            Intent(context, ResourceAssignmentDetailActivity::class.java).putExtra(ASSIGNMENT_ID, assignmentId)
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_assignment_detail)
        setupDefaultToolbar(R.string.assignment_detail_title)

        // A missing extra becomes an empty id instead of a null.
        val query = GetResourceAssignmentDetailQuery(intent.getStringExtra(ASSIGNMENT_ID) ?: "")
        showLoadingScreen()
        disposable.add(
            getAppComponent().apolloClient().query(query).rxSingle()
                .map {
                    // GraphQL errors arrive inside a normal response, so they are turned into an
                    // exception here before the data is read.
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(this, it)
                    // A response without an assignment is treated as an error, so show is only
                    // called with a real assignment.
                    it.data?.assignment?.assignmentFragment
                        ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Assignment", "Unable to load the resource assignment")
                }
                .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                .withDefaultThreading()
                .subscribe({
                    hideLoadingScreen(immediate = false)
                    show(it)
                }, {
                    hideLoadingScreen(immediate = false)
                    // The screen stays open behind the dialog, with its fields left unfilled.
                    ErrorInfoDialogUtil(this, ErrorHandling.parseError(it), ErrorInfoDialogUtil.Ok(), null, null)
                })
        )
    }

    override fun onDestroy() {
        // Disposing keeps the callbacks, which touch the views, from running after destruction.
        disposable.clear()
        super.onDestroy()
    }

    private fun show(assignment: AssignmentFragment) {
        val resource = assignment.resource.resourceFragment
        // Dates are formatted in the resource location's timezone, not the device's.
        val timezone = resource.location.timezone
        val start = AppUtil.dateStringMMMD_YYYY(this, assignment.first_occurrence_start_timestamp, timezone)
        // Null means the assignment has no end, and it is shown as an open range below.
        val end = assignment.last_occurrence_end_timestamp
        findViewById<TextView>(R.id.nameTextView).text = resource.name
        // The end timestamp is exclusive, so the last day shown is the second before it.
        findViewById<TextView>(R.id.datesTextView).text = if (end != null) {
            // For example, an end timestamp at midnight is shown as the day before that midnight.
            getString(R.string.resource_assignment_recurrence_date_to_date, start, AppUtil.dateStringMMMD_YYYY(this, end - 1, timezone))
        } else {
            getString(R.string.resource_assignment_recurrence_date_to_no_end, start)
        }
        findViewById<TextView>(R.id.priceTextView).text = getString(R.string.assignment_detail_price,
            AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", assignment.price.toFloat()),
            assignment.price_frequency ?: "")
        findViewById<TextView>(R.id.statusTextView).text = getString(R.string.assignment_detail_status, assignment.status)
    }
}
