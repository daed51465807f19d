/*
 * Gson adapter that turns one feed JSON object into a FeedItem subclass, choosing the class by the
 * "type" field.
 */
package prilatia.net.optixapp.features.feed.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Reads a feed entry by its "type": "post" gives a MessageFeedItem; any other kind gives an
 * EmptyFeedItem with the entry's created time.
 */
class FeedItemDeserializer : JsonDeserializer<FeedItem> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FeedItem {
        // The element must be a JSON object; Gson throws on arrays and primitives.
        val item = json.asJsonObject
        // A missing or non-primitive "type" gives null, and so an EmptyFeedItem.
        val type = item.get("type")?.takeIf { it.isJsonPrimitive }?.asString
        return if (type == MessageFeedItem.TYPE) {
            context.deserialize(item, MessageFeedItem::class.java)
        } else {
            // Example: {"type":"event","created":1700} gives EmptyFeedItem(1700); without
            // "created" the time is 0.
            EmptyFeedItem(item.get("created")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0)
        }
    }
}
