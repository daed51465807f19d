/*
 * Declares the contract between the assignments screen and its paging view models. Every View
 * callback names the view model it comes from, because one view serves both the active and the
 * ended list.
 */
package prilatia.net.optixapp.features.resourceAssignments.ui

import prilatia.net.optixapp.features.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo

interface ResourceAssignmentsActivityLifecycle {

    interface View : Lifecycle.View {
        fun showEmptyState(vm: ResourceAssignmentsActivityViewModel, show: Boolean)
        fun showRefreshing(vm: ResourceAssignmentsActivityViewModel, refreshing: Boolean, animation: Boolean)
        fun dataLoaded(vm: ResourceAssignmentsActivityViewModel)
        /**
         * Tells the view that the total changed during paging; the assignments screen responds by
         * reloading that list.
         */
        fun assignmentsTotalChanged(vm: ResourceAssignmentsActivityViewModel)
        fun showError(vm: ResourceAssignmentsActivityViewModel, info: ErrorInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun refreshData()
        /**
         * The screen asks for a page only when this returns true.
         */
        fun canLoadMoreData(): Boolean
        fun loadMoreData()
        fun getItemForAssignmentId(id: String): ResourceAssignmentShort?
    }
}
