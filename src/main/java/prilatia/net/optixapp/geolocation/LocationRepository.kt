/*
 * Wraps the presence API's report call, so that presence reporting can be injected and subscribed
 * to as a Single of the server's answer.
 */
package prilatia.net.optixapp.geolocation

import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import prilatia.net.optixapp.api.presenceRepository.PresenceApi
import prilatia.net.optixapp.geolocation.model.Measurements

class LocationRepository @Inject constructor(private val presenceApi: PresenceApi) {

    /**
     * Emits whether the server accepted the report.
     */
    fun report(measurements: Measurements): Single<Boolean> = presenceApi.report(measurements)
}
