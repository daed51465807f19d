/*
 * Each public method builds a map of string parameters, usually including the current venue_id,
 * and calls the matching method of the private Retrofit interface. It then unwraps the
 * RetrofitResponse payload, so a subscriber gets either the payload or the error
 * ErrorHandling.parseError returns for that map and endpoint path. Most calls use
 * unwrapOrParseError; the ones that change the payload apply withDefaultThreading, unwrap and
 * their own error handler. Signup and registration end by storing the returned user as the
 * logged-in user through APIAuthService, so later calls use its token.
 */
package prilatia.net.optixapp.api.userRepository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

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
import prilatia.net.optixapp.authUser.model.UserNotification
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.survey.SurveyQuestion
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.features.teams.model.Skill
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.unwrapOrParseError
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * User, member, survey and custom property endpoints. Every call sends the current access token
 * and reports failures through ErrorHandling.parseError with its params and endpoint.
 */
class UserAPI(
    retrofit: Retrofit,
    private val app: PrilatiaApplication,
    private val auth: AuthManager,
    private val venueManager: VenueManager
) {
    /**
     * Created once from the injected Retrofit; endpoint paths are relative to its base URL.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * Token and venue are read at each call, so a login or venue switch after construction takes
     * effect on the next request.
     */
    private fun getToken(): String = auth.accessToken()

    private fun getVenueId(): Int = venueManager.getVenueId()

    fun addUserFavoriteResource(resourceId: Int): Single<Boolean> {
        // Favorites are per venue: the resource id is sent together with the current venue_id.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "resource_id" to resourceId.toString()
        )
        return api.addUserFavoriteResource(getToken(), params)
            .unwrapOrParseError(params, "users/favorites/add/")
    }

    fun removeUserFavoriteResource(resourceId: Int): Single<Boolean> {
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "resource_id" to resourceId.toString()
        )
        return api.removeUserFavoriteResource(getToken(), params)
            .unwrapOrParseError(params, "users/favorites/remove/")
    }

    fun updateDeviceInformation(info: DeviceInformation): Single<Boolean> {
        // push_token is read from PersistenceUtil when the call is made, so calling again after
        // the Firebase token changes sends the new one; platform is always android.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "device_id" to info.deviceId,
            "platform" to "android",
            "app_version" to info.trimmedAppVersion(),
            "package_name" to info.packageName,
            "os_version" to info.osVersion,
            "push_token" to PersistenceUtil.getFireBaseToken(app)
        )
        return api.updateDeviceInformation(getToken(), params)
            .unwrapOrParseError(params, "users/devices/update/")
    }

    /**
     * Completes empty when the server has no question for this member.
     */
    fun obtainSurveyQuestion(): Maybe<SurveyQuestion> {
        val params = hashMapOf<String, Any>("venue_id" to getVenueId().toString())
        // A reply without a question becomes an empty Maybe rather than an error, so callers can
        // tell "nothing to ask" apart from a failed request.
        return api.obtainSurveyQuestion(getToken(), params)
            .unwrapOrParseError(params, "surveys/question/")
            .flatMapMaybe { if (it.question != null) Maybe.just(it.question) else Maybe.empty() }
    }

    fun answerSurveyQuestion(question: SurveyQuestion, answer1: String, answer2: String, declined: Boolean): Single<Boolean> {
        // declined goes as 1 or 0; both answers are sent even when declined.
        val params = hashMapOf<String, Any>(
            "question_id" to question.questionId.toString(),
            "answer1" to answer1,
            "answer2" to answer2,
            "declined" to (if (declined) "1" else "0")
        )
        return api.answerSurveyQuestion(getToken(), params)
            .unwrapOrParseError(params, "surveys/answer/")
    }

    fun getUserUpdates(deviceId: String): Single<UserNotification> {
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "device_id" to deviceId
        )
        return api.getUserUpdates(getToken(), params)
            .unwrapOrParseError(params, "users/updates/")
    }

    fun getOrganization(teamId: String): Single<Organization> {
        // The path carries the team id and scope is fixed to people. The error params are built
        // separately so both are recorded, since no map is sent to the server here.
        return api.getOrganization(getToken(), teamId, "people")
            .unwrapOrParseError(hashMapOf<String, Any>("id" to teamId, "scope" to "people"), "organizations/get/{id}")
    }

    /**
     * Fills loginUserStatus.userStatus with the server's answer for the email in the current
     * venue and emits the same object.
     */
    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "email" to email
        )
        return api.getUserStatusByEmail(getToken(), params)
            .withDefaultThreading()
            .unwrap()
            .map {
                // The caller's object is changed in place and emitted; nothing is copied.
                loginUserStatus.userStatus = it
                loginUserStatus
            }
            .onErrorResumeNext {
                // Replaces the failure with the parsed error for users/status/, so the email and
                // venue_id go with it.
                throw ErrorHandling.parseError(it, params, "users/status/")
            }
            .toFlowable()
    }

    /**
     * Takes the venue id from the caller instead of VenueManager, so it can check a venue other
     * than the current one.
     */
    fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean> {
        val params = hashMapOf<String, Any>(
            "venue_id" to venueId.toString(),
            "email" to email
        )
        return api.getMemberExistsByEmail(getToken(), params)
            .unwrapOrParseError(params, "members/exists/")
    }

    fun getMember(memberId: Int, includeStatus: Boolean): Flowable<Member> {
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "include_status" to (if (includeStatus) "1" else "0")
        )
        // id goes in the URL path, so it is added only to a copy of params for the error report;
        // include_status is sent as 1 or 0.
        return api.getMember(getToken(), memberId, params)
            .unwrapOrParseError(HashMap(params).apply { put("id", memberId) }, "members/get/{id}")
            .toFlowable()
    }

    /**
     * isRequired is sent only when given; without it groups are not filtered by it.
     */
    fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Single<List<PropertyGroup>> {
        val params = hashMapOf<String, Any>(
            "venue_id" to venueId.toString(),
            "reference_type" to referenceType,
            "reference_id" to referenceId.toString(),
            "public" to (if (isPublic) "1" else "0")
        )
        // Without isRequired the required key is absent: null sends four params, while true adds
        // required=1.
        isRequired?.let { params["required"] = if (it) "1" else "0" }
        return api.getCustomPropertyGroups(getToken(), params)
            .unwrapOrParseError(params, "properties/groups/")
    }

    /**
     * Each option id and value becomes its own indexed field: option_id[0], option_id[1], ...
     */
    fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Single<Boolean> {
        val params = hashMapOf<String, Any>(
            "property_id" to propertyId.toString(),
            "reference_id" to referenceId.toString()
        )
        // Options [5, 9] with values [a] give option_id[0]=5, option_id[1]=9 and value[0]=a; the
        // two lists are indexed independently.
        propertyOptionList.forEachIndexed { index, id -> params["option_id[$index]"] = id.toString() }
        valueList.forEachIndexed { index, value -> params["value[$index]"] = value }
        return api.setCustomProperty(getToken(), params)
            .unwrapOrParseError(params, "properties/set/")
    }

    /**
     * With addSearch, the typed text is offered first as a new skill when no skill matches it
     * exactly.
     */
    fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>> {
        // At most 20 skills are requested; the added entry can make the list one longer.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "search" to search,
            "limit" to "20"
        )
        // Searching Kotlin with results [Java] gives [Kotlin, Java], while results [Kotlin, Java]
        // stay unchanged. The match is case-sensitive, so searching kotlin would still be added in
        // front of Kotlin.
        return api.searchUserSkills(getToken(), params)
            .withDefaultThreading()
            .unwrap()
            .map { list ->
                if (addSearch && search.isNotEmpty() && list.none { it.skill == search }) {
                    listOf(Skill(search)) + list
                } else {
                    list
                }
            }
            .onErrorResumeNext {
                // Covers both request failures and errors found while unwrapping.
                throw ErrorHandling.parseError(it, params, "users/skills/")
            }
    }

    fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean> {
        // Agreement is recorded for the given member in the given venue, not the current one.
        val params = hashMapOf<String, Any>(
            "venue_id" to venueId.toString(),
            "member_id" to memberId.toString()
        )
        return api.agreeToCustomTerms(getToken(), params)
            .unwrapOrParseError(params, "members/terms/agree/")
    }

    fun searchMember(search: String): Flowable<List<User>> {
        // The server is asked for at most 50 members matching search in the current venue.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "search" to search,
            "limit" to "50"
        )
        return api.searchMember(getToken(), params)
            .unwrapOrParseError(params, "members/search/")
            .toFlowable()
    }

    /**
     * The new account is logged in at once: its user and token are stored like a login.
     */
    fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String): Single<User> {
        // The password stays out of params and is added only to the copy that is sent, so the map
        // passed to parseError on failure does not contain it.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "email" to email,
            "firstname" to name,
            "lastname" to surname,
            "recaptcha_token" to recaptchaToken
        )
        // No access_token header is sent, because the user is not logged in yet.
        return api.signupUser(HashMap(params).apply { put("password", password) })
            .withDefaultThreading()
            .unwrap()
            .map { storeLogin(it) }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(it, params, "users/signup/")
            }
    }

    /**
     * Completes the account of an invited member (one created by the venue without a password)
     * and logs it in.
     */
    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> {
        // Password handling matches signupUser: params, used for error reports, never holds it; no
        // recaptcha token is sent.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "email" to email,
            "firstname" to name,
            "lastname" to surname
        )
        return api.completeRegistration(HashMap(params).apply { put("password", password) })
            .withDefaultThreading()
            .unwrap()
            .map { storeLogin(it) }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(it, params, "users/completeRegistration/")
            }
    }

    /**
     * Saves the user with the accessToken of the returned user, making it the logged-in account,
     * and returns the same user so it fits inside map.
     */
    private fun storeLogin(user: User): User {
        APIAuthService.saveAuthenticatedUser(app, user, user.accessToken)
        return user
    }

    /**
     * Keeps Kotlin from declaring the Map value type Any as a wildcard, which Retrofit rejects in
     * parameter types.
     */
    @JvmSuppressWildcards
    private interface Api {
        /**
         * POST endpoints are form-encoded: each params entry becomes a body field.
         */
        @FormUrlEncoded
        @POST("users/favorites/add/")
        fun addUserFavoriteResource(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("users/favorites/remove/")
        fun removeUserFavoriteResource(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("users/devices/update/")
        fun updateDeviceInformation(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        /**
         * GET endpoints send params as query parameters.
         */
        @GET("surveys/question/")
        fun obtainSurveyQuestion(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<SurveyQuestionResponse>>

        @FormUrlEncoded
        @POST("surveys/answer/")
        fun answerSurveyQuestion(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @GET("users/updates/")
        fun getUserUpdates(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<UserNotification>>

        /**
         * scope is sent as a query parameter next to the id in the path.
         */
        @GET("organizations/get/{id}")
        fun getOrganization(
            @Header("access_token") accessToken: String,
            @Path("id") id: String,
            @Query("scope") scope: String
        ): Single<RetrofitResponse<Organization>>

        @GET("users/status/")
        fun getUserStatusByEmail(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<LoginUserStatus.UserStatus>>

        @GET("members/exists/")
        fun getMemberExistsByEmail(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        /**
         * memberId fills {id} in the path; the rest of params become query parameters.
         */
        @GET("members/get/{id}")
        fun getMember(
            @Header("access_token") accessToken: String,
            @Path("id") memberId: Int,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<Member>>

        @GET("properties/groups/")
        fun getCustomPropertyGroups(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<List<PropertyGroup>>>

        @FormUrlEncoded
        @POST("properties/set/")
        fun setCustomProperty(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @GET("users/skills/")
        fun searchUserSkills(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<List<Skill>>>

        @FormUrlEncoded
        @POST("members/terms/agree/")
        fun agreeToCustomTerms(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @GET("members/search/")
        fun searchMember(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<List<User>>>

        @FormUrlEncoded
        @POST("users/signup/")
        fun signupUser(@FieldMap params: Map<String, Any>): Single<RetrofitResponse<User>>

        @FormUrlEncoded
        @POST("users/completeRegistration/")
        fun completeRegistration(@FieldMap params: Map<String, Any>): Single<RetrofitResponse<User>>
    }

    /**
     * question is null when there is nothing to ask.
     */
    private class SurveyQuestionResponse(
        @Expose
        @SerializedName("question")
        val question: SurveyQuestion?
    )
}
