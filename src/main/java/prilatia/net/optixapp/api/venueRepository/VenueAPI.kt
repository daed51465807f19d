/*
 * Wraps a Retrofit interface for the venue, location, issue-report and network endpoints and
 * exposes each call as an Rx Flowable or Single. Each public method builds its query or multipart
 * parameters, calls the private Api, maps the body into app models, applies the shared threading,
 * and on failure throws ErrorHandling.parseError tagged with the endpoint path and the parameters
 * sent. The access token and current venue id are read fresh on each use. getVenue also stores the
 * fetched venue in shared preferences, VenueSettings, the feature stores and APIVenueService, so
 * it has effects beyond its return value.
 */
package prilatia.net.optixapp.api.venueRepository

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.doorAccess.DoorAccessService
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.FeaturesVersion
import prilatia.net.optixapp.features.Specialities
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.login.model.VenueListItemResponse
import prilatia.net.optixapp.features.reportIssue.WorkspaceSelectorActivity
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.setString
import prilatia.net.optixapp.venue.VenueInfo
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.VenueNetwork
import prilatia.net.optixapp.venue.venueLocation.VenueLocationsResponse
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * Needs the application for the token and preferences, a configured Retrofit for the private Api,
 * and the VenueManager that supplies the current venue id.
 */
class VenueAPI(private val app: PrilatiaApplication,
               retrofit: Retrofit,
               private val venueManager: VenueManager) {

    /**
     * Retrofit builds the implementation of the private Api once per VenueAPI; every request below
     * goes through it.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * A getter, not a stored value, so each request sends whatever token APIAuthService holds at
     * call time.
     */
    private val token: String
        get() = APIAuthService.getAccessToken(app)

    /**
     * Also re-read on every access; in getVenueLocations the error lambda reads it again, at the
     * moment the failure is handled.
     */
    private val venueId: Int
        get() = venueManager.getVenueId()

    /**
     * Sends a multipart issue report and emits true once the server answers with a 2xx status; any
     * other status or transport error reaches the subscriber as the parsed error.
     */
    fun reportIssue(category: String, subcategory: String, locationId: Int, workspaceId: Int, note: String?, imageFile: File?): Flowable<Boolean> {
        // Every value becomes its own text part; the categories are lowercased, so "Wifi" is sent
        // as "wifi".
        val params = hashMapOf(
                "venue_id" to createTextBody("$venueId"),
                "location_id" to createTextBody("$locationId"),
                "category1" to createTextBody("${category.lowercase()}"),
                "category2" to createTextBody("${subcategory.lowercase()}")
        )


        // Notes are optional; a null note adds no part, while an empty string is still sent.
        if (note != null) params["notes"] = createTextBody(note)

        // Workspace id equal to the selector's default sentinel means none was chosen, so ws_id is
        // omitted.
        if (workspaceId != WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
            params["ws_id"] = createTextBody("$workspaceId")


        // Stays null when there is no image, and the null part is passed straight to the Api call.
        var imageFileParam: MultipartBody.Part? = null


        if (imageFile != null) {
            // The upload is streamed from the file with an image wildcard media type, whatever
            // format the file holds.
            val reqFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            // The form field is "image" and the file name is always "image.jpg", whatever the
            // local file is called.
            imageFileParam = MultipartBody.Part.createFormData("image", "image.jpg", reqFile)
            // withImage tells the server to expect the image part; it is only set when one is
            // attached.
            params["withImage"] = createTextBody("1")
        }

        // Retrofit delivers non-2xx statuses as a Response when the return type is
        // Response<ResponseBody>, so those are turned into an HttpException for the error handler.
        return api.reportIssue(token, params, imageFileParam)
                .map { if (!it.isSuccessful) throw HttpException(it); true }
                .withDefaultThreading()
                .onErrorResumeNext {
                    // error params are reported as their string forms
                    val errorParams = hashMapOf<String, Any>().apply {
                        for (key in params.keys) put(key, params[key].toString())
                    }
                    // The path given here labels the error with the endpoint it came from.
                    throw ErrorHandling.parseError(it,
                            errorParams,
                            "venues/issues/create/"
                    )
                }
                .toFlowable()
    }

    fun getVenueLocations(): Flowable<List<VenueLocation>> {
        // The same scope list is used by getVenueLocation, so both return locations with the same
        // nested data.
        val scope = "hours,map,wifi_ip,gallery,amenities,host,marketplace"
        // The venue id is taken from VenueManager, so this lists locations of the currently
        // selected venue only.
        return api.getVenueLocations(venueId, scope)
                .map { response -> response.venueLocations }
                .withDefaultThreading()
                .onErrorResumeNext {
                    throw ErrorHandling.parseError(it,
                            hashMapOf(
                                    "venue_id" to venueId,
                                    "scope" to scope
                            ),
                            "locations/"
                    )
                }
                .toFlowable()
    }

    /**
     * Fetches one location by id; the response's "response" field is unwrapped through
     * VenueLocationResponse.
     */
    fun getVenueLocation(locationId: Int): Flowable<VenueLocation> {
        val scope = "hours,map,wifi_ip,gallery,amenities,host,marketplace"
        return api.getVenueLocation("$locationId", scope)
                .map(VenueLocationResponse::venueLocation)
                .withDefaultThreading()
                .onErrorResumeNext {
                    throw ErrorHandling.parseError(it,
                            hashMapOf(
                                    "id" to locationId,
                                    "scope" to scope
                            ),
                            "locations/get/{id}/"
                    )
                }
                .toFlowable()
    }

    /**
     * Lists the venues an email belongs to, with their locations and custom terms included.
     */
    fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        val scope = "locations,custom_terms"
        // requested_access is sent as the string "1", while the error params record it as the
        // number 1.
        return api.getUserVenueList(token, email, scope, "1")
                .map { response -> response.venues }
                .withDefaultThreading()
                .onErrorResumeNext {
                    throw ErrorHandling.parseError(it,
                            hashMapOf(
                                    "email" to email,
                                    "scope" to scope,
                                    "requested_access" to 1
                            ),
                            "members/memberships/"
                    )
                }
                .toFlowable()
    }

    /**
     * Returns up to 100 Optix-enabled, onboardable venues with status 1, ordered by distance from
     * the given point.
     */
    fun getVenueList(longitude: Double, latitude: Double): Single<List<VenueListItem>> {
        val scope = "locations"
        // Mirrors the query that the Api's default arguments produce, so errors report the full
        // request even though only three values are passed explicitly.
        val params: HashMap<String, Any> = hashMapOf(
                "geo_coordinates" to "$latitude,$longitude",
                "scope" to scope,
                "has_optix" to 1,
                "onboardable" to 1,
                "order" to "distance",
                "status" to 1,
                "limit" to 100)
        // Coordinates go latitude first: latitude 43.65 and longitude -79.38 become
        // "43.65,-79.38".
        return api.getVenueList(token, "$latitude,$longitude", scope)
                .withDefaultThreading()
                .unwrap()
                .onErrorResumeNext {
                    throw ErrorHandling.parseError(it, params, "venues/")
                }
    }

    /**
     * Loads a venue and its profile options in parallel, saving both as side effects, and emits
     * only the venue once both succeed.
     */
    fun getVenue(venueId: Int): Single<Venue> {

        // The raw body is turned into JSON first so the exact server JSON can be stored before it
        // is parsed into a Venue.
        val venue = api.getVenue("$venueId", scope = "full,organizations,membership,sign_on_methods,payout_methods,app_links,payment_gateway,integrations")
                .convertToJson()
                .doOnSuccess { json ->
                    // keep the raw venue JSON in shared preferences
                    val sharedPreferences = app.getSharedPreferences("venue", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    // Stored under key "venue" in the "venue" preferences file, replacing any
                    // earlier venue.
                    editor.setString("venue" to json.toString())
                    // apply writes asynchronously, so the stored JSON may not be on disk when the
                    // Single emits.
                    editor.apply()
                }
                .map { json -> Venue(json) }
                .doOnSuccess { venue ->

                    // used to save venue info to shared preferences
                    APIVenueService.venue = venue
                    // Runs after APIVenueService.venue is set, so both hold the same parsed venue.
                    VenueSettings.with(app).writeSettings(venue)

                    // Feature, version and speciality stores are only updated when the venue JSON
                    // carries a membership; otherwise their previous contents stay.
                    venue.membership?.let { membership ->
                        Features.with(app).writeFeatures(membership)
                        FeaturesVersion.with(app).writeFeaturesVersion(membership)
                        Specialities.with(app).writeSpecialities(membership)
                    }

                    // Called on every successful venue load, after the settings and features above
                    // have been written.
                    DoorAccessService.fetchCredentials()
                }
                .onErrorReturn {
                    // onErrorReturn never produces a value here: the lambda throws the parsed
                    // error, so the Single still fails.
                    val params = hashMapOf<String, Any>(
                            "id" to venueId,
                            "scope" to "full,organizations,membership,sign_on_methods,payout_methods,app_links,payment_gateway,integrations",
                            "portal" to 1)
                    throw ErrorHandling.parseError(it, params, "venues/")
                }


        // Its result is discarded by the zip; it exists to refresh Specialities from the profile
        // field options and to make getVenue fail if that request fails.
        val profileOptions = api
                .getVenueProfileSettings("$venueId")
                .convertToJson()
                .map { json -> ProfileOptions(json) }
                .doOnSuccess { Specialities.with(app).writeSpecialities(it) }
                .onErrorReturn {
                    val params = hashMapOf<String, Any>(
                            "venue_id" to venueId)
                    throw ErrorHandling.parseError(it, params, "venues/options/profileFields/")
                }

        // zip emits only when both requests succeed; if either fails the whole Single fails and
        // the venue is not emitted.
        return Single
                .zip(venue, profileOptions, { a, _ -> a } )
                .withDefaultThreading()
    }



    /**
     * Emits whether the venue's app config marks it as a network; a missing app config gives false
     * rather than an error.
     */
    fun getIsNetwork(): Single<Boolean> {
        val venueId = 24773
        return api
                .getVenue("$venueId", scope = "basic,membership")
                .convertToJson()
                .map { json -> Venue(json).appConfig?.isNetwork() ?: false }
                .withDefaultThreading()
                .onErrorResumeNext { throw ErrorHandling.parseError(it,
                                            hashMapOf("id" to venueId,
                                                    "scope" to "basic,membership",
                                                    "portal" to 1),
                                            "venues/get/{id}")
                }



    }

    /**
     * Builds a VenueNetwork from the "network" object: its name plus every listed venue with its
     * parsed locations.
     */
    fun getVenueNetwork(venueId: Int): Single<VenueNetwork> {
        val scope = "venues,locations,membership,gallery,host"
        return api
                .getVenueNetwork(token, "$venueId", scope)
                .convertToJson()
                .map { json ->
                    val networkObject = json.optJSONObject("network")
                            ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Network Unavailable", "Unable to load network information")

                    // A missing name gives an empty string rather than failing.
                    val name = networkObject.optString("name", "")
                    val venues = mutableListOf<VenueInfo>()

                    // Without a "venues" array the network is returned with an empty venue list.
                    networkObject.optJSONArray("venues")?.let { venuesJson ->
                        for (i in 0 until venuesJson.length()) {
                            // getJSONObject throws if an entry is not an object, which fails the
                            // whole request through the error handler below.
                            val venueJson = venuesJson.getJSONObject(i)

                            val locationsJson = venueJson.optJSONArray("locations")
                            val locations = mutableListOf<VenueLocation>()

                            // A venue without a "locations" array keeps an empty location list.
                            locationsJson?.let {
                                for (k in 0 until locationsJson.length()) {
                                    val locationJson = locationsJson.getJSONObject(k)
                                    val location = VenueLocation(locationJson)
                                    locations.add(location)
                                }
                            }

                            // Parsed from the same JSON entry as its locations, so each VenueInfo
                            // pairs a venue with its own locations.
                            val venue = Venue(venueJson)
                            // only venues with membership status 1 are listed
                            if (venue.membership.status == 1)
                                venues.add(VenueInfo(venue, locations))
                        }
                    }

                    // Reached only when "network" exists; its absence is thrown as ErrorInfo above
                    // and goes through parseError like any other failure.
                    VenueNetwork(name, venues)
                }
                .withDefaultThreading()
                .onErrorResumeNext { throw ErrorHandling.parseError(it,
                                            hashMapOf("venue_id" to venueId,
                                                      "scope" to scope),
                                            "networks/venue/")
                        }
    }

    private fun createTextBody(text: String): RequestBody {
        // Plain text parts for the PartMap; each key becomes the form field name.
        return text.toRequestBody("multipart/form-data".toMediaTypeOrNull())
    }

    private interface Api {

        /**
         * Multipart POST: the map supplies the text fields and the optional part carries the
         * image.
         */
        @Multipart
        @POST("venues/issues/create/")
        fun reportIssue(@Header("access_token") token: String,
                        @PartMap params: HashMap<String, RequestBody>,
                        @Part file: MultipartBody.Part?): Single<Response<ResponseBody>>

        // Location

        @GET("locations/")
        fun getVenueLocations(@Query("venue_id") venueId: Int,
                              @Query("scope") scope: String): Single<VenueLocationsResponse>

        @GET("locations/get/{id}/")
        fun getVenueLocation(@Path("id") id: String,
                             @Query("scope") scope: String): Single<VenueLocationResponse>

        // Venue

        @GET("members/memberships/")
        fun getUserVenueList(@Header("access_token") token: String,
                             @Query("email") email: String,
                             @Query("scope") scope: String,
                             @Query("requested_access") requestedAccess: String): Single<VenueListItemResponse>

        /**
         * The defaulted queries are filled in by Kotlin when callers omit them, so getVenueList
         * sends all eight.
         */
        @GET("venues/")
        fun getVenueList(@Header("access_token") token: String,
                         @Query("geo_coordinates") geoCoordinates: String,
                         @Query("scope") scope: String,
                         @Query("has_optix") hasOptix: Int = 1,
                         @Query("onboardable") onBoardable: Int = 1,
                         @Query("order") order: String = "distance",
                         @Query("status") status: Int = 1,
                         @Query("limit") limit: Int = 100) : Single<RetrofitResponse<List<VenueListItem>>>

        /**
         * portal defaults to "1", so every venue fetch in this class sends it.
         */
        @GET("venues/get/{id}")
        fun getVenue(@Path("id") id: String,
                     @Query("scope") scope: String,
                     @Query("portal") portal: String = "1") : Single<ResponseBody>

        /**
         * Unlike most calls here, this one sends no access token header.
         */
        @GET("venues/options/profileFields/")
        fun getVenueProfileSettings(@Query("venue_id") venueId : String) : Single<ResponseBody>

        @GET("networks/venue/")
        fun getVenueNetwork(@Header("access_token") token: String,
                            @Query("venue_id") venueId: String,
                            @Query("scope") scope: String) : Single<ResponseBody>

    }

    /**
     * Gson maps the JSON "response" field onto venueLocation for getVenueLocation.
     */
    class VenueLocationResponse(
            @field:SerializedName("response") @field:Expose
            val venueLocation: VenueLocation
    )

}
