/*
 * Holds one canvas list for the app, replaced whole on each put; @Volatile makes a list stored on
 * one thread visible at once to reads on another.
 */
package prilatia.net.optixapp.features.canvas.data

import javax.inject.Inject
import javax.inject.Singleton
import prilatia.net.optixapp.CanvasInfoQuery

/**
 * The canvases of the current venue, as last loaded.
 */
@Singleton
class CanvasMemoryCache @Inject constructor() {

    @Volatile
    private var canvases: List<CanvasInfoQuery.AppCanvase> = emptyList()

    fun putCanvases(canvases: List<CanvasInfoQuery.AppCanvase>) {
        this.canvases = canvases
    }

    fun getCanvases(): List<CanvasInfoQuery.AppCanvase> = canvases
}
