/*
 * Social login details sent with snake_case keys to APIAuthService.loginWithSocial through
 * UserAPI_NonRetrofit. Every field is non-null and has no default.
 */
package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SocialLoginUserInfo(
    @SerializedName("provider") val provider: String,
    @SerializedName("token") val token: String,
    @SerializedName("email") val email: String,
    @SerializedName("first_name") val firstname: String,
    @SerializedName("last_name") val lastname: String
) : Serializable
