/*
 * Loads a location's homepage groups through GraphQL and builds Group models whose canvases come
 * from CanvasMemoryCache rather than from the response. The canvas cache must therefore already
 * hold the venue's canvases for groups to show any. Every failure, including a missing result,
 * goes through ErrorHandling.parseGraphQueryError.
 */
package prilatia.net.optixapp.api.homepageRepository

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.rx3.rxSingle
import io.reactivex.rxjava3.core.Single
import prilatia.net.optixapp.HomepageGroupsQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.features.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.features.homepage.model.Group
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class HomepageRepository(
    private val apollo: ApolloClient,
    private val canvasMemoryCache: CanvasMemoryCache,
    private val app: PrilatiaApplication
) {

    /**
     * The groups come in position order. Their canvases are taken from the venue's cached canvases; a canvas
     * that is not cached is left out.
     */
    fun getGroups(locationId: Int, venueId: Int): Single<List<Group>> {
        val query = HomepageGroupsQuery(venueId = venueId.toString(), locationId = locationId.toString())
        return apollo.query(query).rxSingle()
            .withDefaultThreading()
            .map { response ->
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, response)
                val groups = response.data?.homepageGroups
                    ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Homepage", "Unable to load homepage")
                // Read when the response arrives, and only canvas ids are taken from the response:
                // a group listing canvases 3 and 8 with only 3 cached gets just canvas 3.
                val canvases = canvasMemoryCache.getCanvases().associateBy { it.canvas_id }
                // sortedBy is stable, so groups with equal positions keep the server's order.
                groups.sortedBy { it.position }.map { group ->
                    Group(group.group_id, group.title, group.type, group.canvases.mapNotNull { canvases[it.canvas_id] })
                }
            }
            .onErrorResumeNext {
                throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
            }
    }
}
