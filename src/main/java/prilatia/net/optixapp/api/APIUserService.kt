/*
 * Wraps the user, member and notification endpoints in Single-returning methods for the logged-in
 * user. Each method reads the stored token and the current venue id when it is called and sends
 * them with its request. It unwraps the response with the shared unwrap helper and routes any
 * failure through ErrorHandling.parseError with the request's parameters and endpoint path.
 * Nothing is subscribed here.
 */
package prilatia.net.optixapp.api

import io.reactivex.rxjava3.core.Single

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.unwrap

/**
 * Profile, member and notification endpoints of the logged-in user, scoped to the selected venue.
 * Threading is left to the caller.
 */
class APIUserService(private val app: PrilatiaApplication) {

    /**
     * Built once per service from the graph's Retrofit instance.
     */
    private val api = PrilatiaApplication.appComponent(app).retrofit().create(Api::class.java)

    /**
     * Read on every call, so a service created before login still sends a token stored later.
     */
    private fun getToken(): String = APIAuthService.getAccessToken(app)

    /**
     * Read on every call, so a venue change applies to the next request.
     */
    private fun getVenueId(): Int = PrilatiaApplication.appComponent(app).venueManager().getVenueId()

    fun getUserByEmail(email: String): Single<User> {
        // Numbers go as strings; for example, venue 12 is sent as "12".
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "email" to email
        )
        // The same map is the query string of the request and the context for error parsing.
        return api.getUserByEmail(getToken(), params)
            .unwrap()
            .onErrorResumeNext { throw ErrorHandling.parseError(it, params, "users/getByEmail/") }
    }

    /**
     * Takes any user id; only the token and venue come from the stored session.
     */
    fun getUserDetail(userId: Int): Single<UserDetail> {
        val venueId = getVenueId()
        // The user id goes into the path and the venue into the query string.
        return api.getUserDetail(getToken(), userId, venueId.toString())
            .unwrap()
            .onErrorResumeNext {
                // The error context is built only on failure, from the same id and venue id that
                // were sent.
                throw ErrorHandling.parseError(it, hashMapOf<String, Any>("id" to userId, "venue_id" to venueId), "users/detail/{id}")
            }
    }

    /**
     * Emits the user as the server stored it.
     */
    fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String): Single<User> {
        // All six fields are sent on every call, empty strings included.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "firstname" to firstname,
            "lastname" to lastname,
            "city" to city,
            "phone" to phone,
            "company" to company,
            "title" to title
        )
        return api.updateUserInfo(getToken(), params)
            .unwrap()
            .onErrorResumeNext { throw ErrorHandling.parseError(it, params, "users/update/") }
    }

    fun updateMember(memberId: Int, memberStatus: Int, listOnDirectory: Int): Single<Member> {
        // The member id, status and directory flag are sent as text together with the venue; the
        // result is the Member unwrapped from the response.
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "member_id" to memberId.toString(),
            "status" to memberStatus.toString(),
            "list_on_directory" to listOnDirectory.toString()
        )
        return api.updateMember(getToken(), params)
            .unwrap()
            .onErrorResumeNext { throw ErrorHandling.parseError(it, params, "members/update/") }
    }

    fun getNotificationSettings(): Single<NotificationSettings> {
        val venueId = getVenueId()
        return api.getNotificationSettings(getToken(), venueId.toString())
            .unwrap()
            .onErrorResumeNext {
                throw ErrorHandling.parseError(it, hashMapOf<String, Any>("venue_id" to venueId), "users/notifications/settings/")
            }
    }

    /**
     * on is sent as status 1, off as 0. Emits the notification type id the server updated.
     */
    fun updateNotificationSettings(notificationTypeId: Int, on: Boolean): Single<Int> {
        val params = hashMapOf<String, Any>(
            "venue_id" to getVenueId().toString(),
            "notification_type_id" to notificationTypeId.toString(),
            "status" to (if (on) "1" else "0")
        )
        return api.updateNotificationSettings(getToken(), params)
            .unwrap()
            .onErrorResumeNext { throw ErrorHandling.parseError(it, params, "users/notifications/settings/update/") }
    }

    /**
     * The detail is sent as a JSON body in the same shape getUserDetail receives it.
     */
    fun updateExtendedUserProfile(userDetail: UserDetail): Single<Boolean> {
        val venueId = getVenueId()
        // The venue goes in the query string while the body holds only the detail.
        return api.updateExtendedUserProfile(getToken(), venueId.toString(), userDetail)
            .unwrap()
            .onErrorResumeNext {
                throw ErrorHandling.parseError(it, hashMapOf<String, Any>("venue_id" to venueId), "users/detail/update/")
            }
    }

    /**
     * Uploads a JPEG as the user's picture and emits the user with its new image paths.
     */
    fun setProfilePic(jpeg: ByteArray): Single<User> {
        // A multipart part named image, with file name image.jpg and type image/jpeg. No other
        // form field, not even the venue id, is sent.
        val image = MultipartBody.Part.createFormData("image", "image.jpg", jpeg.toRequestBody("image/jpeg".toMediaTypeOrNull()))
        return api.setProfilePic(getToken(), image)
            .unwrap()
            .onErrorResumeNext {
                // Only the byte count goes to error parsing, not the image itself.
                throw ErrorHandling.parseError(it, hashMapOf<String, Any>("image_size" to jpeg.size), "users/image/upload/")
            }
    }

    /**
     * Keeps Kotlin from emitting wildcard types such as Map<String, ?> in the generated
     * signatures, which Retrofit refuses as parameter types.
     */
    @JvmSuppressWildcards
    private interface Api {
        @GET("users/getByEmail/")
        fun getUserByEmail(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<User>>

        @GET("users/detail/{id}")
        fun getUserDetail(
            @Header("access_token") accessToken: String,
            @Path("id") userId: Int,
            @Query("venue_id") venueId: String
        ): Single<RetrofitResponse<UserDetail>>

        @FormUrlEncoded
        @POST("users/update/")
        fun updateUserInfo(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<User>>

        @FormUrlEncoded
        @POST("members/update/")
        fun updateMember(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Member>>

        @GET("users/notifications/settings/")
        fun getNotificationSettings(
            @Header("access_token") accessToken: String,
            @Query("venue_id") venueId: String
        ): Single<RetrofitResponse<NotificationSettings>>

        @FormUrlEncoded
        @POST("users/notifications/settings/update/")
        fun updateNotificationSettings(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Int>>

        /**
         * Not form-encoded: Retrofit's converter serializes the detail as the request body.
         */
        @POST("users/detail/update/")
        fun updateExtendedUserProfile(
            @Header("access_token") accessToken: String,
            @Query("venue_id") venueId: String,
            @Body userDetail: UserDetail
        ): Single<RetrofitResponse<Boolean>>

        /**
         * A multipart request whose only part is the image built by setProfilePic.
         */
        @Multipart
        @POST("users/image/upload/")
        fun setProfilePic(
            @Header("access_token") accessToken: String,
            @Part image: MultipartBody.Part
        ): Single<RetrofitResponse<User>>
    }
}
