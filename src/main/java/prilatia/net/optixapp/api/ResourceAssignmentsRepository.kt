/*
 * Runs the GraphQL assignments query through Apollo as an Rx Single. GraphQL errors and a missing
 * result become thrown errors. Every failure is then passed through
 * ErrorHandling.parseGraphQueryError with the query's name, text and document.
 */
package prilatia.net.optixapp.api

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.rx3.rxSingle
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import prilatia.net.optixapp.GetResourceAssignmentsQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.type.AssignmentOrder
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class ResourceAssignmentsRepository @Inject constructor(private val apollo: ApolloClient) {

    /**
     * One page (from 1) of the member's resource assignments: active ones, ended ones, or both.
     */
    fun getResourceAssignments(active: Boolean, ended: Boolean, page: Int, limit: Int, sort: AssignmentOrder): Single<GetResourceAssignmentsQuery.Assignments> {
        val query = GetResourceAssignmentsQuery(active, ended, page, limit, sort)
        return apollo.query(query).rxSingle()
            .withDefaultThreading()
            .map { response ->
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(PrilatiaApplication.getAppContext(), response)
                // Reached only when the response carried no GraphQL errors; a null data or a null
                // assignments field still fails, as an ErrorInfo.
                response.data?.assignments
                    ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Assignments", "Unable to load resource assignments")
            }
            .onErrorResumeNext {
                // Also catches the ErrorInfo thrown above and any transport failure, so
                // subscribers always receive the parsed form of an error.
                throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document())
            }
    }
}
