/*
 * Thread-safe map from string keys to timestamped entries; the timestamp is whatever the caller
 * passes, so each reader applies its own freshness rule.
 */
package prilatia.net.optixapp.api.localStores

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Process-wide key/value store. Every value keeps the time it was stored, so readers can decide
 * whether it is still fresh.
 */
@Singleton
class MemoryCache @Inject constructor() {

    data class Entry<T>(val value: T, val timestampNanos: Long)

    private val entries = ConcurrentHashMap<String, Entry<*>>()

    fun <T : Any> put(key: String, value: T, timestampNanos: Long) {
        entries[key] = Entry(value, timestampNanos)
    }

    /**
     * Unchecked: a key must be read with the type it was stored with.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String): Entry<T>? = entries[key] as Entry<T>?
}
