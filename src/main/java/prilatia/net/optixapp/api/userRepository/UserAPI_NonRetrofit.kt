/*
 * Wraps the user and auth service calls as Flowables. Each method delegates to APIUserService or
 * APIAuthService and converts the returned Single with toFlowable, so each stream emits one item
 * or fails. Calls that get an updated User back (info update, profile picture) hand it to
 * authService.updateAuthenticatedUser inside map. The stored user therefore changes only after the
 * server call succeeds, and before the subscriber receives true.
 */
package prilatia.net.optixapp.api.userRepository

import android.graphics.Bitmap

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import java.io.ByteArrayOutputStream

import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin

/**
 * User calls made through the service classes. Changes to the logged-in user (profile, picture,
 * social login) are written back to the stored user through the auth service.
 */
class UserAPI_NonRetrofit(
    private val userService: APIUserService,
    private val authService: APIAuthService
) {

    /**
     * Fills loginUserStatus.user with the full user of that email and emits the same object.
     */
    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> =
        userService.getUserByEmail(email)
            .map {
                // The same LoginUserStatus instance is mutated and then emitted, so a caller that
                // already holds the reference sees the new user too.
                loginUserStatus.user = it
                loginUserStatus
            }
            .toFlowable()

    fun getUserDetail(userId: Int): Flowable<UserDetail> = userService.getUserDetail(userId).toFlowable()

    fun updateUserInfo(
        firstname: String,
        lastname: String,
        city: String,
        phone: String,
        company: String,
        title: String
    ): Flowable<Boolean> =
        userService.updateUserInfo(firstname, lastname, city, phone, company, title)
            .map {
                // Runs only on a successful response. A service error skips this map, leaves the
                // stored user untouched and fails the stream instead of emitting false.
                authService.updateAuthenticatedUser(it)
                true
            }
            .toFlowable()

    /**
     * A null input fails the stream with a CUSTOM ErrorInfo straight away, without calling the
     * auth service.
     */
    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User> {
        if (socialLoginUserInfo == null) {
            return Flowable.error(ErrorInfo(ErrorOrigin.CUSTOM, "Login Failed", "No social account was given"))
        }
        // The User is passed through as returned; this class does not call updateAuthenticatedUser
        // for it.
        return authService.loginWithSocial(socialLoginUserInfo).toFlowable()
    }

    fun updateMember(memberId: Int, memberStatus: Int, listOnDirectory: Int): Flowable<Member> =
        userService.updateMember(memberId, memberStatus, listOnDirectory).toFlowable()

    fun getNotificationSettings(): Flowable<NotificationSettings> =
        userService.getNotificationSettings().toFlowable()

    /**
     * The enum is sent as a boolean: ON becomes true and OFF becomes false.
     */
    fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> =
        userService.updateNotificationSettings(notificationTypeId, status == NotificationSettingItem.NotificationStatus.ON)
            .toFlowable()

    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> =
        userService.updateExtendedUserProfile(userDetail).toFlowable()

    /**
     * The bitmap is compressed to JPEG when subscribed, on the subscriber's thread.
     */
    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> =
        Single.fromCallable {
            val stream = ByteArrayOutputStream()
            // Quality 90 on JPEG's 0–100 scale. The whole compressed image is held in memory as
            // one byte array before upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.toByteArray()
        }
            .flatMap { userService.setProfilePic(it) }
            .map {
                // Emits true only after the upload returns a user, which then replaces the stored
                // authenticated user.
                authService.updateAuthenticatedUser(it)
                true
            }
            .toFlowable()
}
