/*
 * Subclasses each supply created, and Author is the Gson model of a writer, shared by posts and
 * comments, with userId -1 when the key is absent.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.annotations.SerializedName

/**
 * An entry of the feed list. Items from the server are read by FeedItemDeserializer according to
 * their "type"; created is a Unix time in seconds and orders the feed (newest first).
 */
abstract class FeedItem {
    abstract val created: Int

    data class Author(
        @SerializedName("user_id") val userId: Int = -1,
        @SerializedName("name") val name: String = "",
        @SerializedName("surname") val surname: String = "",
        @SerializedName("image") val image: String? = null
    )
}
