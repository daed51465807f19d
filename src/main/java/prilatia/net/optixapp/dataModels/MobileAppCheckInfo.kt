package prilatia.net.optixapp.dataModels

/**
 * What the server asks the app to do at start: show a message (optionally only on one screen, with a canvas
 * or a link, not again before doNotRepeatUntil) and/or send the user to log in, pick an organization or a location.
 */
data class MobileAppCheckInfo(
    val message: String?,
    val messageScreen: String?,
    val messageTitle: String?,
    val messageCanvasUrl: String?,
    val messageDismissible: Boolean,
    val messageLinkTo: String?,
    val messageLinkText: String?,
    val messageDoNotRepeatUntil: Int?,
    val shouldAuthenticate: Boolean,
    val shouldSelectOrganization: Boolean,
    val shouldSelectLocation: Boolean
)
