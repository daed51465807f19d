/*
 * Gson model of the extended profile, edited through its var fields and sent whole by
 * updateExtendedUserProfile. isFieldSet checks a profile field by its name, and the companion
 * splits those names into public and private lists.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import prilatia.net.optixapp.features.teams.model.Organization

class UserDetail(
    @SerializedName("user_id") val userId: Int = -1,
    @SerializedName("title") var title: String = "",
    @SerializedName("company") var company: String = "",
    @SerializedName("bio") var bio: String = "",
    @SerializedName("website") var website: String = "",
    @SerializedName("skills") var skills: ArrayList<String> = arrayListOf(),
    @SerializedName("phone") var phone: String = "",
    @SerializedName("city") var city: String = "",
    @SerializedName("home_location_id") var homeLocationId: String? = null,
    @SerializedName("teams") var teams: List<Organization>? = null
) : Serializable {

    /**
     * Whether the profile field named as in the venue's required profile fields has a value.
     */
    fun isFieldSet(field: String): Boolean = when (field) {
        // Whitespace-only text counts as unset. A name that matches none of these branches counts
        // as set, so an unknown required field never blocks.
        FIELD_TITLE -> title.isNotBlank()
        FIELD_COMPANY -> company.isNotBlank()
        FIELD_BIO -> bio.isNotBlank()
        FIELD_WEBSITE -> website.isNotBlank()
        // A list holding only blank entries counts as unset.
        FIELD_SKILLS -> skills.any { it.isNotBlank() }
        FIELD_PHONE -> phone.isNotBlank()
        FIELD_CITY -> city.isNotBlank()
        // Example: "12" gives true, while "0", "abc" or null give false.
        FIELD_HOME_LOCATION -> (homeLocationId?.toIntOrNull() ?: 0) > 0
        else -> true
    }

    companion object {
        /**
         * isFieldSet matches these exact strings, and PUBLIC_FIELDS and PRIVATE_FIELDS are built
         * from them.
         */
        const val FIELD_TITLE = "title"
        const val FIELD_COMPANY = "company"
        const val FIELD_BIO = "bio"
        const val FIELD_WEBSITE = "website"
        const val FIELD_SKILLS = "skills"
        const val FIELD_PHONE = "phone"
        const val FIELD_CITY = "city"
        const val FIELD_HOME_LOCATION = "home_location"

        /**
         * Shown on the member's public profile.
         */
        @JvmField
        val PUBLIC_FIELDS = listOf(FIELD_TITLE, FIELD_COMPANY, FIELD_BIO, FIELD_WEBSITE, FIELD_SKILLS)

        /**
         * Seen only by the venue.
         */
        @JvmField
        val PRIVATE_FIELDS = listOf(FIELD_PHONE, FIELD_CITY, FIELD_HOME_LOCATION)
    }
}
