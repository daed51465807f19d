/*
 * Exposes the server's feed endpoints (posts, likes and comments) as RxJava Singles. Each public
 * method reads the access token, calls the matching method of the private Retrofit interface, and
 * applies `withDefaultThreading` and `unwrap`. Some methods then pull one field out of a small
 * private response class. On any failure, the Single fails with the error that
 * `ErrorHandling.parseError` builds from the cause, the sent parameters and the endpoint path.
 */
package prilatia.net.optixapp.api.feedRepository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.rxjava3.core.Single

import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.feed.model.EmptyFeedItem
import prilatia.net.optixapp.features.feed.model.FeedComment
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.LikedResponse
import prilatia.net.optixapp.features.feed.model.LikedUser
import prilatia.net.optixapp.features.feed.model.LikedUserResponse
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * The Retrofit instance is used only once, to build the interface proxy, and is not stored. The
 * AuthManager is kept so that every request can read the token.
 */
class FeedAPI constructor(
    private val authManager: AuthManager,
    retrofit: Retrofit
) {
    /**
     * Created once per FeedAPI and shared by all calls, so every request uses the base URL and
     * converters configured on the given Retrofit.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * The token is read when a public method is called, not when the returned Single is
     * subscribed. A Single that is re-subscribed later sends the token it was built with.
     */
    private fun getToken() = authManager.accessToken()

    /**
     * The scope string is passed both to the request and to the error parameters; keep the two
     * copies in step if it changes.
     */
    fun getFeed(postId: Int): Single<FeedItem> = api.getFeed(
        getToken(),
        postId,
        "author,locations,likes,comment_count"
    ).withDefaultThreading()
        .unwrap()
        .onErrorResumeNext {
            // Throwing inside `onErrorResumeNext` makes the resulting Single fail with the parsed
            // error instead of resuming.
            throw ErrorHandling.parseError(
                it,
                hashMapOf(
                    "id" to postId,
                    "scope" to "author,locations,likes,comment_count"
                ),
                "feed/post/{id}/"
            )
        }

    /**
     * A null `lastItemTimestamp` requests the first page. Passing the timestamp of the last item
     * shown requests older items, which is how paging works.
     */
    fun getFeeds(locationId: Int, lastItemTimestamp: Int?, limit: Int): Single<List<FeedItem>> {
        val params: HashMap<String, Any> = hashMapOf(
            "location_id" to locationId.toString(),
            "limit" to limit.toString(),
            "scope" to "author,locations,likes,comment_count"
        )
        // For example, a timestamp of 1700 adds `created_lt=1700`; for null the key is left out
        // entirely.
        lastItemTimestamp?.let {
            params["created_lt"] = it.toString()
        }
        // The same params map is sent as the query and reported on error, so the error shows
        // exactly what was requested.
        return api.getFeeds(getToken(), params)
            .withDefaultThreading()
            .unwrap()
            .map { feeds ->
                feeds.filter { it !is EmptyFeedItem }
            }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, params, "feed/me/"
                )
            }
    }

    /**
     * Only the `likedUsers` list of the response is returned to the caller.
     */
    fun getLikes(venueId: Int, postId: Int): Single<List<LikedUser>> {
        val params: HashMap<String, Any> = hashMapOf(
            "venue_id" to venueId.toString(),
            "post_id" to postId.toString()
        )
        return api.getLikes(getToken(), params)
            .withDefaultThreading()
            .unwrap()
            .map { it.likedUsers }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it,
                    params,
                    "feed/likes/"
                )
            }
    }

    /**
     * The post id is sent as a form field. The response object is passed through unchanged.
     */
    fun likeFeed(postId: Int): Single<LikedResponse> {
        val request = hashMapOf<String, Any>("post_id" to postId.toString())
        return api.likeFeed(getToken(), request)
            .withDefaultThreading()
            .unwrap()
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, request, "feed/like/"
                )
            }
    }

    fun unlikeFeed(postId: Int): Single<LikedResponse> {
        val request = hashMapOf<String, Any>("post_id" to postId.toString())
        return api.unlikeFeed(getToken(), request)
            .withDefaultThreading()
            .unwrap()
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, request, "feed/unlike/"
                )
            }
    }

    /**
     * Builds a form with indexed keys. Location ids `[4, 9]` become `location_id[0]=4` and
     * `location_id[1]=9`; a null array adds no location keys.
     */
    fun createPost(venueId: Int, message: String, locationIds: IntArray?, photo: String?): Single<FeedItem> {
        val request = hashMapOf<String, Any>(
            "venue_id" to venueId.toString(),
            "message" to message
        )
        locationIds?.forEachIndexed { index, id ->
            request["location_id[$index]"] = id.toString()
        }
        // A null or empty photo sends no image field at all, rather than an empty one. Only one
        // image can be sent.
        if (!photo.isNullOrEmpty()) {
            request["images[0][data]"] = photo
        }
        return api.createPost(getToken(), request)
            .withDefaultThreading()
            .unwrap()
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, request, "feed/create/"
                )
            }
    }

    /**
     * Resolves to the server's `deleted` flag, so a request that succeeds can still yield false.
     */
    fun deletePost(postId: Int): Single<Boolean> {
        return api.deletePost(getToken(), postId)
            .withDefaultThreading()
            .unwrap()
            .map { it.deleted }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, hashMapOf("post_id" to postId), "feed/delete/"
                )
            }
    }

    /**
     * Picks the direction from `fetchLatest`. With timestamp 500, true asks for comments created
     * after 500 (`created_gt`) and false asks for those before 500 (`created_lt`). Only one of the
     * two keys is ever sent.
     */
    fun listComments(postId: Int, timeStamp: Int, limit: Int, fetchLatest: Boolean): Single<List<FeedComment>> {
        val timeToFetch = if (fetchLatest) {
            "created_gt" to timeStamp.toString()
        } else {
            "created_lt" to timeStamp.toString()
        }
        val request = hashMapOf<String, Any>(
            "post_id" to postId.toString(),
            "limit" to limit.toString(),
            timeToFetch,
            "scope" to "users"
        )
        return api.listComments(getToken(), request)
            .withDefaultThreading()
            .unwrap()
            .map { it.comments }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    it, request, "feed/comments/"
                )
            }
    }

    /**
     * The post id and message go as separate form fields, not as a map, so the error params are
     * rebuilt here by hand.
     */
    fun createComment(postId: Int, message: String): Single<FeedComment> {
        return api.createComment(getToken(), postId, message)
            .withDefaultThreading()
            .unwrap()
            .map { it.comment }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    error = it,
                    params = hashMapOf(
                        "post_id" to postId,
                        "message" to message
                    ),
                    urlPart = "feed/commentCreate"
                )
            }
    }

    /**
     * Resolves to the server's `deleted` flag for the comment, like `deletePost`.
     */
    fun deleteComment(commentId: Int): Single<Boolean> {
        return api.deleteComment(getToken(), commentId)
            .withDefaultThreading()
            .unwrap()
            .map {
                it.deleted
            }
            .onErrorResumeNext {
                throw ErrorHandling.parseError(
                    error = it,
                    params = hashMapOf("comment_id" to commentId),
                    urlPart = "feed/commentDelete"
                )
            }
    }

    /**
     * Retrofit rejects wildcard parameter types. Without this annotation, Kotlin would emit
     * `Map<String, ? extends Object>` for the `Map<String, Any>` parameters.
     */
    @JvmSuppressWildcards
    private interface Api {
        @GET("feed/me/")
        fun getFeeds(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<List<FeedItem>>>

        /**
         * The post id fills the `{id}` segment of the path, and scope goes as a query parameter.
         */
        @GET("feed/post/{id}/")
        fun getFeed(
            @Header("access_token") accessToken: String,
            @Path("id") postId: Int,
            @Query("scope") scope: String
        ): Single<RetrofitResponse<FeedItem>>


        @GET("feed/likes/")
        fun getLikes(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<LikedUserResponse>>

        /**
         * Like and unlike hit different endpoints with the same form body and response type.
         */
        @FormUrlEncoded
        @POST("feed/like/")
        fun likeFeed(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<LikedResponse>>

        @FormUrlEncoded
        @POST("feed/unlike/")
        fun unlikeFeed(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<LikedResponse>>

        @FormUrlEncoded
        @POST("feed/create/")
        fun createPost(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<FeedItem>>

        /**
         * Unlike the other POSTs here, this one sends a single typed field rather than a map.
         */
        @FormUrlEncoded
        @POST("feed/delete/")
        fun deletePost(
            @Header("access_token") accessToken: String,
            @Field("post_id") postId: Int
        ): Single<RetrofitResponse<DeleteResponse>>

        @GET("feed/comments/")
        fun listComments(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<CommentsResponse>>

        /**
         * Unlike the other paths, this path and the one below have no trailing slash.
         */
        @FormUrlEncoded
        @POST("feed/commentCreate")
        fun createComment(
            @Header("access_token") accessToken: String,
            @Field("post_id") postId: Int,
            @Field("message") message: String
        ): Single<RetrofitResponse<CreatedCommentResponse>>

        @FormUrlEncoded
        @POST("feed/commentDelete")
        fun deleteComment(
            @Header("access_token") accessToken: String,
            @Field("comment_id") commentId: Int
        ): Single<RetrofitResponse<DeleteCommentResponse>>
    }

    /**
     * Wraps the comment list under the `comments` key; `listComments` returns only the list.
     */
    private data class CommentsResponse(
        @Expose
        @SerializedName("comments")
        val comments: List<FeedComment>
    )

    /**
     * The created comment arrives under the `comment` key; `createComment` returns only that
     * object.
     */
    private data class CreatedCommentResponse(
        @Expose
        @SerializedName("comment")
        val comment: FeedComment
    )

    private data class DeleteResponse(
        @Expose
        val deleted: Boolean
    )

    /**
     * Same shape as `DeleteResponse`, but a separate type for the comment delete endpoint.
     */
    private data class DeleteCommentResponse(
        @Expose
        val deleted: Boolean
    )
}
