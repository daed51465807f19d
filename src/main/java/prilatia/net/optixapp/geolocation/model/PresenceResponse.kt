package prilatia.net.optixapp.geolocation.model

import com.google.gson.annotations.SerializedName

/**
 * The body of presence/whereami/: {"response": presence}.
 */
class PresenceResponse(
    @SerializedName("response") val response: Presence = Presence()
)
