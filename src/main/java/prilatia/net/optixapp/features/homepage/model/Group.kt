package prilatia.net.optixapp.features.homepage.model

import prilatia.net.optixapp.CanvasInfoQuery

/**
 * One section of the home screen, holding the venue's canvases shown in it, in order.
 */
data class Group(
    val groupId: String,
    val title: String?,
    val type: String,
    val canvases: List<CanvasInfoQuery.AppCanvase>
)
