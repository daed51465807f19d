/*
 * A view model learns when its view attaches and detaches.
 */
package prilatia.net.optixapp.utilities

interface Lifecycle {

    interface View

    interface ViewModel {
        fun onViewAttached(callback: View)
        fun onViewDetached()
    }
}
