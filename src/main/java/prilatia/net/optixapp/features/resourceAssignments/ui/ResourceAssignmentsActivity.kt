/*
 * Runs two ResourceAssignmentsActivityViewModel instances side by side, one for active and one for
 * ended assignments; both are attached to this activity and both are refreshed at start. Only the
 * current one's adapter is on the RecyclerView. Callbacks from either view model are recorded per
 * view model in the empty, refreshing and loadingMore sets, but they change the screen only when
 * that view model is current, so switching lists restores the new list's state from those sets.
 * Each scroll checks whether the last item is visible and, if so, asks the current view model for
 * its next page.
 */
package prilatia.net.optixapp.features.resourceAssignments.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.features.resourceAssignments.adapter.ResourceAssignmentsAdapter
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * The member's active and ended resource assignments, one list at a time, each paged by its own
 * presenter: reaching the footer loads the next page.
 */
class ResourceAssignmentsActivity : GenericActivity(), ResourceAssignmentsActivityLifecycle.View {

    private lateinit var activeViewModel: ResourceAssignmentsActivityViewModel
    private lateinit var endedViewModel: ResourceAssignmentsActivityViewModel
    private lateinit var current: ResourceAssignmentsActivityViewModel
    /**
     * One adapter per view model, each over that view model's displayList, so switching lists only
     * swaps the adapter.
     */
    private val adapters = HashMap<ResourceAssignmentsActivityViewModel, ResourceAssignmentsAdapter>()
    /**
     * View models whose list is empty, as last reported through showEmptyState.
     */
    private val empty = HashSet<ResourceAssignmentsActivityViewModel>()
    /**
     * View models with a refresh in progress, so showList can bring the loading screen back.
     */
    private val refreshing = HashSet<ResourceAssignmentsActivityViewModel>()
    /**
     * View models with a page request in flight. Because add returns false for an entry already
     * present, a second request is blocked until dataLoaded, assignmentsTotalChanged or showError
     * removes the entry.
     */
    private val loadingMore = HashSet<ResourceAssignmentsActivityViewModel>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyTextView: TextView
    private lateinit var activeButton: Button
    private lateinit var endedButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_assignments)
        setupDefaultToolbar(R.string.assignments_title)
        recyclerView = findViewById(R.id.recyclerView)
        emptyTextView = findViewById(R.id.emptyTextView)
        activeButton = findViewById(R.id.activeButton)
        endedButton = findViewById(R.id.endedButton)

        val repository = getAppComponent().resourceAssignmentsRepository()
        // The Boolean picks the list: true for active assignments, false for ended ones.
        activeViewModel = ResourceAssignmentsActivityViewModel(this, true, repository)
        endedViewModel = ResourceAssignmentsActivityViewModel(this, false, repository)
        listOf(activeViewModel, endedViewModel).forEach { vm ->
            adapters[vm] = ResourceAssignmentsAdapter(this, vm.displayList) { id ->
                startActivity(ResourceAssignmentDetailActivity.getStartingIntent(this, id))
            }
            vm.onViewAttached(this)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs on every scroll event; loadMoreAtFooter filters out the events that
                // shouldn't load.
                loadMoreAtFooter()
            }
        })
        activeButton.setOnClickListener { showList(activeViewModel) }
        endedButton.setOnClickListener { showList(endedViewModel) }
        // Called before the refreshes, so current is set before any callback compares against it.
        showList(activeViewModel)

        activeViewModel.refreshData()
        endedViewModel.refreshData()
    }

    override fun onDestroy() {
        activeViewModel.onViewDetached()
        endedViewModel.onViewDetached()
        super.onDestroy()
    }

    private fun showList(vm: ResourceAssignmentsActivityViewModel) {
        current = vm
        recyclerView.adapter = adapters[vm]
        // The button of the list on show is disabled, so each button only switches to the other
        // list.
        activeButton.isEnabled = vm != activeViewModel
        endedButton.isEnabled = vm != endedViewModel
        emptyTextView.visibility = if (vm in empty) View.VISIBLE else View.GONE
        // Puts the loading screen back instantly if this list is still refreshing, and otherwise
        // hides it at once.
        if (vm in refreshing) showLoadingScreen(true) else hideLoadingScreen(immediate = true)
    }

    private fun loadMoreAtFooter() {
        val vm = current
        val lastVisible = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // Loads only when the last visible row is the last item; for example, with 11 rows the
        // last visible position must be 10. It also needs more data to be available and no request
        // already in flight for this list.
        if (lastVisible == vm.displayList.size - 1 && vm.canLoadMoreData() && loadingMore.add(vm)) {
            vm.loadMoreData()
        }
    }

    override fun showEmptyState(vm: ResourceAssignmentsActivityViewModel, show: Boolean) {
        if (show) empty.add(vm) else empty.remove(vm)
        // A list that isn't on screen only records its state, and showList applies it later.
        if (vm == current) emptyTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showRefreshing(vm: ResourceAssignmentsActivityViewModel, refreshing: Boolean, animation: Boolean) {
        if (refreshing) this.refreshing.add(vm) else this.refreshing.remove(vm)
        if (vm != current) return
        // The instant flag is the opposite of animation, and hiding is not immediate.
        if (refreshing) showLoadingScreen(!animation) else hideLoadingScreen(immediate = false)
    }

    override fun dataLoaded(vm: ResourceAssignmentsActivityViewModel) {
        loadingMore.remove(vm)
        // Redraws the whole list because the callback doesn't say which rows changed. The adapter
        // reads displayList by reference, so the new rows are already there.
        adapters[vm]?.notifyDataSetChanged()
    }

    /**
     * Assignments were added or removed on the server while paging, so the pages no longer line
     * up: the list is loaded again from its first page.
     */
    override fun assignmentsTotalChanged(vm: ResourceAssignmentsActivityViewModel) {
        // Cleared so that a later scroll can request pages again.
        loadingMore.remove(vm)
        vm.refreshData()
    }

    override fun showError(vm: ResourceAssignmentsActivityViewModel, info: ErrorInfo) {
        // Cleared so that scrolling can request the failed page again.
        loadingMore.remove(vm)
        // Passes a callback that reloads that list from its first page.
        ErrorInfoDialogUtil(this, info, ErrorInfoDialogUtil.Ok(), null) { vm.refreshData() }
    }
}
