/*
 * Serialises values with Gson into a JSON file named after the key, so key feed_7 becomes
 * disk_cache/feed_7.json, and reads them back with a caller-supplied Type.
 */
package prilatia.net.optixapp.api.localStores

import com.google.gson.JsonParseException
import java.io.File
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton
import prilatia.net.optixapp.PrilatiaApplication

/**
 * Stores values as JSON text, one file per key under the app's cache directory. The app's Gson is
 * used both ways, so types with a registered adapter (such as FeedItem) read back correctly.
 */
@Singleton
class DiskCache @Inject constructor(private val app: PrilatiaApplication) {

    private val directory: File
        get() = File(app.cacheDir, "disk_cache")

    private val gson
        get() = PrilatiaApplication.appComponent(app).gson()

    fun put(key: String, value: Any) {
        // Creates the directory before writing, since the app's cache directory can be emptied at
        // any time.
        directory.mkdirs()
        file(key).writeText(gson.toJson(value))
    }

    /**
     * Null when nothing is stored under the key, or when the stored text no longer parses as type
     * (for example after the model changed).
     */
    fun <T> get(key: String, type: Type): T? {
        val file = file(key)
        if (!file.exists()) return null
        return try {
            gson.fromJson<T>(file.readText(), type)
        } catch (e: JsonParseException) {
            null
        }
    }

    private fun file(key: String) = File(directory, "$key.json")
}
