/*
 * Moves all SharedPreferences entries from one file into another without overwriting keys the
 * target already has.
 */
package prilatia.net.optixapp.api.localStores

import android.content.SharedPreferences

object PersistenceMigration {

    /**
     * Copies every entry of from that to does not hold yet, then empties from, so entries removed
     * from the new file later (a logout) are not copied back on the next run.
     */
    @JvmStatic
    fun migratePrefs(from: SharedPreferences, to: SharedPreferences) {
        val entries = from.all
        if (entries.isEmpty()) return

        val editor = to.edit()
        for ((key, value) in entries) {
            if (to.contains(key)) continue
            // Values of any other type are skipped but still cleared from the source; a set keeps
            // only its String elements.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        // The target is written before the source is cleared.
        editor.apply()
        from.edit().clear().apply()
    }
}
