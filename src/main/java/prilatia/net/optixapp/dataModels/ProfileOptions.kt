/*
 * Parses the specialities list out of a JSON object.
 */
package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * The venue's member profile field options (venues/options/profileFields/).
 */
class ProfileOptions(json: JSONObject) {
    /**
     * A missing array gives an empty list, and blank entries are dropped: ["Design", " ", "Law"]
     * gives Design and Law.
     */
    val specialities: List<String> = json.optJSONArray("specialities")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf { value -> value.isNotBlank() } }
    } ?: emptyList()
}
