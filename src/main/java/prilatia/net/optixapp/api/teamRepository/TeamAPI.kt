/*
 * Wraps the team and organization endpoints of the server as Rx Singles for the current venue.
 * Each public method reads the access token and venue id at call time and calls the matching
 * method of the Retrofit interface. It then applies withDefaultThreading and either unwraps the
 * RetrofitResponse payload or maps the HTTP response to its success flag. Errors are rethrown
 * through ErrorHandling.parseError with the request values and the endpoint path as context.
 */
package prilatia.net.optixapp.api.teamRepository

import io.reactivex.rxjava3.core.Single

import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.features.teams.model.Specialty
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

class TeamAPI(
        val retrofit: Retrofit,
        private val app: PrilatiaApplication,
        private val auth: AuthManager,
        private val venueManager: VenueManager) {

    private val api: Api = retrofit.create(Api::class.java)
    /**
     * The read calls take their token from here, while updateTeamMembership uses
     * AuthManager.accessToken instead.
     */
    private fun getToken(): String = APIAuthService.getAccessToken(app)
    private fun getVenueId(): Int = venueManager.getVenueId()

    /* PUBLIC */

    fun getTeamDetail(teamId: Int): Single<Organization> {
        // The scope is fixed to "people", and the same value is repeated in the error context.
        return api.getTeamDetail(getToken(), teamId.toString(), "people")
                .withDefaultThreading()
                .unwrap()
                .onErrorResumeNext { t: Throwable ->
                    val context = hashMapOf<String, Any>("id" to teamId, "scope" to "people")
                    throw ErrorHandling.parseError(t, context, "organizations/get/{id}")
                }
    }

    /**
     * listOnDirectory is sent as the form field "1" or "0", and the same params map also serves as
     * the error context. A non-2xx response emits false rather than an error.
     */
    fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean> {
        val params = hashMapOf<String, Any>(
            "org_id" to teamId,
            "venue_id" to venueManager.getVenueId(),
            "list_on_directory" to (if (listOnDirectory) "1" else "0")
        )
        return api.updateTeamMembership(auth.accessToken(), params)
            .withDefaultThreading()
            .map { it.isSuccessful }
            .onErrorResumeNext { t: Throwable ->
                throw ErrorHandling.parseError(t, params, "venues/organizations/update/")
            }
    }

    fun searchTeamSpecialities(search: String): Single<List<Specialty>> {
        val searchParams = hashMapOf<String, Any>(
                "search" to search,
                "only_used" to "1",
                "venue_id" to getVenueId().toString(),
                "limit" to "20"
        )

        // Accept-Language is Locale.getDefault().toString(), for example "en_US". search,
        // only_used, venue_id and limit are sent as query parameters, all as strings.
        return api.searchTeamSpecialities(getToken(), Locale.getDefault().toString(), searchParams)
                .withDefaultThreading()
                .unwrap()
                .map { list ->
                    val newList = ArrayList<Specialty>(list)
                    // Offer the typed text as a new specialty when it doesn't match an existing one
                    if (!list.any { it.specialty == search } && search.isNotEmpty()) {
                        // For example, searching "Dental" with results ["Dentistry"] emits
                        // ["Dental", "Dentistry"], while results ["Dental"] come back unchanged.
                        // The match is exact and case-sensitive, and an empty search never adds an
                        // entry.
                        newList.add(0, Specialty(search, 1))
                    }
                    // Adding to a copy leaves the list emitted by unwrap unmodified.
                    return@map newList.toList()
                }
                .onErrorResumeNext { t: Throwable ->
                    throw ErrorHandling.parseError(t, searchParams, "organizations/availableSpecialties")
                }
    }

    fun getTeamDirectory(): Single<List<Organization>> {
        // The venue id goes into the query as a string, while the error context keeps it as an
        // Int.
        return api.getTeamDirectory(getToken(), venueManager.getVenueId().toString())
            .withDefaultThreading()
            .unwrap()
            .onErrorResumeNext { t: Throwable ->
                throw ErrorHandling.parseError(t, hashMapOf<String, Any>("venue_id" to venueManager.getVenueId()), "organizations/directory")
            }
    }

    /* API */

    @JvmSuppressWildcards
    interface Api {

        @GET("organizations/get/{id}")
        fun getTeamDetail(
                @Header("access_token") accessToken: String,
                @Path("id") id: String,
                @Query("scope") scope: String): Single<RetrofitResponse<Organization>>

        @GET("organizations/directory")
        fun getTeamDirectory(
                @Header("access_token") accessToken: String,
                @Query("venue_id") venueId: String): Single<RetrofitResponse<List<Organization>>>

        @GET("organizations/availableSpecialties")
        fun searchTeamSpecialities(
                @Header("access_token") accessToken: String,
                @Header("Accept-Language") language: String,
                @QueryMap options: Map<String, Any>): Single<RetrofitResponse<List<Specialty>>>

        @POST("venues/organizations/update/")
        @FormUrlEncoded
        fun updateTeamMembership(
                @Header("access_token") accessToken: String,
                @FieldMap options: Map<String, Any?>): Single<Response<ResponseBody>>
    }
}
