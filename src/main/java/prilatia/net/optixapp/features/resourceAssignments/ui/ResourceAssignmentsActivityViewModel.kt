/*
 * Loads resource assignments page by page from the repository and turns them into adapter rows for
 * the attached view. In active mode it asks for ascending first-occurrence start order, otherwise
 * descending. refreshData resets the paging state and calls loadMoreData, which requests page 1
 * while the total is unknown and later pages while fewer assignments are held than that total.
 * Each accepted response appends one row per assignment to displayList, indexes the assignment by
 * id for getItemForAssignmentId, and ends the list with a single footer row. The view is reached
 * only through the nullable view field, so calls made after detach are ignored.
 */
package prilatia.net.optixapp.features.resourceAssignments.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.ResourceAssignmentsRepository
import prilatia.net.optixapp.features.resourceAssignments.adapter.ResourceAssignmentsAdapter
import prilatia.net.optixapp.features.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.type.AssignmentOrder
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class ResourceAssignmentsActivityViewModel(
    private val context: Context,
    val activeMode: Boolean,
    private val assignmentsRepository: ResourceAssignmentsRepository
) : ResourceAssignmentsActivityLifecycle.ViewModel {

    /**
     * Null while detached, so every view call in the subscribers is skipped after onViewDetached.
     */
    private var view: ResourceAssignmentsActivityLifecycle.View? = null
    private val disposable = CompositeDisposable()

    private var assignments = arrayListOf<ResourceAssignmentShort>()
    private val assignmentsMap = mutableMapOf<String, ResourceAssignmentShort>()
    /**
     * -1 means no page has been accepted since the last refresh; loadMoreData uses that to choose
     * the first-page path.
     */
    private var total = -1
    /**
     * Page size sent with every request and used to turn the loaded count into the next page
     * number.
     */
    private val limit = 50
    private var canLoadMore: Boolean = true

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws a ClassCastException if any other Lifecycle.View is attached.
        this.view = callback as ResourceAssignmentsActivityLifecycle.View
    }

    override fun onViewDetached() {
        // Clearing cancels pending requests, so no response arrives for a view that is gone.
        disposable.clear()
        this.view = null
    }

    override fun refreshData() {
        // A page still in flight belongs to the old list, so it is cancelled.
        disposable.clear()
        // A list that was empty before the refresh keeps showing its empty state while the new
        // request runs.
        if (total == 0) view?.showEmptyState(this, true)
        // displayList is left as it is, so the old rows stay visible until loadData clears them
        // when the first new page arrives.
        assignments = arrayListOf()
        view?.showRefreshing(this, true, true)
        total = -1
        canLoadMore = true
        loadMoreData()
    }

    override fun canLoadMoreData(): Boolean {
        // Before any page is accepted, total is -1, so this returns false.
        return assignments.size < total
    }

    override fun loadMoreData() {
        if (total >= 0) {
            val params = HashMap<String, String>()
            params["active"] = activeMode.toString()
            AmplitudeAnalytics.trackEvent(context, LogEvents.RESOURCE_ASSIGNMENTS_LIST_FETCH_MORE, params)
            // Example: with 50 assignments loaded, 50 / 50 rounds to 1, so page 2 is requested;
            // with 100 loaded, page 3.
            val page = Math.round(assignments.size.toFloat() / limit) + 1
            if (assignments.size < total) loadData(page)
            else {
                canLoadMore = false
                // The view is only told that loading finished when the context is an activity;
                // otherwise this branch updates nothing on screen.
                if (context is AppCompatActivity) {
                    context.runOnUiThread {
                        view?.dataLoaded(this)
                        view?.showRefreshing(this, false, true)
                    }
                }
            }
        } else {
            val params = HashMap<String, String>()
            params["active"] = activeMode.toString()
            AmplitudeAnalytics.trackEvent(context, LogEvents.RESOURCE_ASSIGNMENTS_LIST_LOAD_DATA, params)
            loadData(1)
        }
    }

    private fun loadData(page: Int) {
        val sort = if (activeMode) AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_ASC
        else AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_DESC

        // activeMode and its negation are passed as the first two arguments, followed by the page,
        // the page size and the sort order.
        disposable.add(assignmentsRepository.getResourceAssignments(activeMode, !activeMode, page, limit, sort)
            .withDefaultThreading()
            .subscribe({ response ->
                // the server-side total no longer matches the one the loaded pages were based on
                if (total >= 0 && total != response.total) {
                    AmplitudeAnalytics.trackEvent(context, LogEvents.RESOURCE_ASSIGNMENTS_LIST_RECORDS_OUT_OF_SYNC)
                    // The rows of this response are dropped and total stays unchanged, so the view
                    // can decide how to reload.
                    view?.assignmentsTotalChanged(this)
                } else {
                    // An empty assignments list means this is the first page after a refresh, so
                    // the rows still shown from before are removed now.
                    if (assignments.isEmpty()) displayList.clear()
                    total = response.total
                    val lastItem = displayList.lastOrNull()
                    // The footer from the previous page is removed so the new rows come before it
                    // and the list keeps exactly one footer at its end.
                    if (lastItem?.type == ResourceAssignmentsAdapter.ResourceAssignmentsAdapterItemType.SECTION_FOOTER) displayList.remove(displayList.last())

                    response.data.forEach { item ->
                        val ra = ResourceAssignmentShort.fromQueryGetResourceAssignments(item.assignmentShortFragment)
                        assignments.add(ra)
                        // A repeated id replaces the earlier map entry, but both copies stay in
                        // assignments.
                        assignmentsMap[ra.id] = ra

                        val endTimestamp = ra.endTimestamp
                        val date = if (endTimestamp != null) {
                            // The end date shown is for one unit before endTimestamp, so an end
                            // that falls exactly on a day boundary displays the previous day.
                            val displayEndTimestamp = endTimestamp.toInt()
                            String.format(
                                context.getString(R.string.resource_assignment_recurrence_date_to_date),
                                AppUtil.dateStringMMMD_YYYY(
                                    context,
                                    ra.startTimestamp,
                                    ra.resTimezone
                                ),
                                AppUtil.dateStringMMMD_YYYY(
                                    context,
                                    displayEndTimestamp - 1,
                                    ra.resTimezone
                                )
                            )
                        } else {
                            String.format(
                                context.getString(R.string.resource_assignment_recurrence_date_to_no_end),
                                AppUtil.dateStringMMMD_YYYY(
                                    context,
                                    ra.startTimestamp,
                                    ra.resTimezone
                                )
                            )
                        }

                        // Both days and time give the combined string, only the time gives the
                        // time alone, only the days gives the days alone, and neither gives null.
                        var days = ra.recurrenceDaysOfWeek
                        if (days != null && ra.recurrenceTimeOfDay != null) {
                            days = String.format(
                                context.getString(R.string.resource_assignments_recurrence_time),
                                days,
                                ra.recurrenceTimeOfDay
                            )
                        }
                        if (days == null) days = ra.recurrenceTimeOfDay

                        // When the resource has no image URLs, an empty string is passed instead
                        // of an image.
                        displayList.add(
                            ResourceAssignmentsAdapter.AssignmentItem(
                                ra.id,
                                ra.resName,
                                date,
                                days,
                                if (ra.resImgUrls.isNotEmpty()) ra.resImgUrls[0] else ""
                            )
                        )
                    }

                    // Example: total 120 and 100 loaded gives true; after the third page, 120
                    // loaded gives false.
                    canLoadMore = assignments.size < total
                    val params = HashMap<String, String>()
                    params["active"] = activeMode.toString()
                    // The count covers rows from every page since the refresh, not just this
                    // response.
                    params["count"] = displayList.size.toString()
                    params["total"] = total.toString()
                    params["canLoadMore"] = canLoadMore.toString()
                    AmplitudeAnalytics.trackEvent(context, LogEvents.RESOURCE_ASSIGNMENTS_LIST_DID_FETCH, params)

                    // The footer carries whether more pages exist.
                    displayList.add(ResourceAssignmentsAdapter.SectionFooterItem(canLoadMore))
                    view?.dataLoaded(this)
                }
                // The empty state is shown only when the server reported zero assignments.
                view?.showEmptyState(this, total == 0)
                view?.showRefreshing(this, false, false)
            }, { error ->
                val info = ErrorHandling.parseErrorAndLog(context, LogEvents.RESOURCE_ASSIGNMENTS_LIST_DID_FAIL_FETCH, error, null)
                // After a failed first request total is still -1, so the empty state is hidden and
                // only the error is shown.
                view?.showEmptyState(this, total == 0)
                view?.showRefreshing(this, false, false)
                view?.showError(this, info)
            })
        )
    }

    /**
     * This list is read by the view; it holds one AssignmentItem per loaded assignment, followed
     * by one SectionFooterItem once a page has been accepted.
     */
    val displayList = arrayListOf<ResourceAssignmentsAdapter.Item>()

    override fun getItemForAssignmentId(id: String): ResourceAssignmentShort? {
        // Returns null for ids that no accepted page has contained.
        return assignmentsMap[id]
    }

    fun getTotal(): Int {
        // -1 until a page has been accepted after a refresh.
        return total
    }

}
