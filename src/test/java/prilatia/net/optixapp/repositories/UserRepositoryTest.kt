/*
 * Drives the user repository against the test backend, from sign-up through profile, settings,
 * favourites, survey, notifications and check-in. Most tests log in first and confirm each write
 * by reading the matching row back with record or table, which hold numbers as Doubles. The
 * check-in test calls login with other credentials partway through. The validate results that
 * follow therefore belong to whichever member is logged in at that point.
 */
package prilatia.net.optixapp.repositories

import android.graphics.Bitmap
import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.authUser.model.CheckIn
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem.NotificationStatus
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.teams.model.Skill
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class UserRepositoryTest : AppTest() {

    /**
     * This is a getter, so each use asks the component for the user repository again.
     */
    private val repo get() = component.userRepository()

    @Test
    fun emailStatusSignupRegistrationAndSocialLogin() {
        // Only the venue is set, and these lookups by email run before anyone logs in.
        component.venueManager().venueId = VENUE_ID
        val status = repo.getUserStatusByEmail(LoginUserStatus(), MEMBER_EMAIL).await().userStatus!!
        assertEquals(listOf(5001, 7001, true, Member.MemberStatus.ACTIVE_MEMBER), listOf(status.userId, status.memberId, status.hasPassword, status.memberStatus()))
        assertEquals(true to false, repo.getMemberExistsByEmail(VENUE_ID, "sam@prilatia.test").await() to repo.getMemberExistsByEmail(VENUE_ID, "nobody@prilatia.test").await())
        // A local helper so the same sign-up can be sent twice; the second attempt is refused with
        // MEMBER_ALREADY_EXISTS.
        fun signup() = repo.signupUser("casey@prilatia.test", "Casey", "Lane", "casey-pass-1", "stub-recaptcha:ok").await()
        val created = signup()
        assertEquals("Casey Lane", "${created.firstname} ${created.lastname}")
        assertTrue(table("users").any { it["email"] == "casey@prilatia.test" })
        val exists = errorOf { signup() }
        assertEquals(ErrorType.MEMBER_ALREADY_EXISTS to "Account Exists", exists.errorType to exists.title)
        // Completing registration for an email returns the new user id 5003 and writes the given
        // password onto that user row.
        assertEquals(5003, repo.completeRegistration("jordan@prilatia.test", "Jordan", "Reed", "jordan-pass-1").await().userId)
        assertEquals("jordan-pass-1", record("users", "user_id", 5003)["password"])
        // Social login returns the email that was passed in and a non-empty access token.
        val social = repo.loginWithSocial(SocialLoginUserInfo("google", "google-token", "robin@prilatia.test", "Robin", "Hale")).await()
        assertEquals("robin@prilatia.test", social.email)
        assertTrue(social.accessToken.isNotEmpty())
    }

    @Test
    fun detailProfileMeAndMemberReadsAndUpdates() {
        login()
        val detail = repo.getUserDetail(5001).await()
        assertEquals(listOf("Product Designer", listOf("Design", "Prototyping"), "101", listOf("Blue Fin Studio")),
            listOf(detail.title, detail.skills, detail.homeLocationId, detail.teams!!.map { it.name }))
        assertTrue(repo.updateUserInfo("Alexandra", "Morgan", "Auckland", "+64 21 555 0111", "Blue Fin Studio", "Lead Designer").await())
        assertEquals(listOf("Alexandra", "Auckland", "Lead Designer"), record("users", "user_id", 5001).let { listOf(it["first_name"], it["city"], it["title"]) })
        // The detail object read above is changed in place with apply and sent back; the stored
        // user then shows the new bio and skills.
        assertTrue(repo.updateExtendedUserProfile(detail.apply { bio = "Calm software, calmer desks."; skills = arrayListOf("Kotlin") }).await())
        assertEquals(listOf("Calm software, calmer desks.", listOf("Kotlin")), record("users", "user_id", 5001).let { listOf(it["bio"], it["skills"]) })
        val profile = repo.getUserProfile(5002).await()
        assertEquals(listOf("Sam", "Kiwi Code Co", "7002"), listOf(profile.name, profile.company, profile.member_id))
        val me = repo.getMe().await()
        // getMe already shows the first name written by updateUserInfo above, and
        // missing_plan_and_allowance is false.
        assertEquals("Alexandra" to false, me.user.name to me.account_status!!.missing_plan_and_allowance)
        val sam = repo.getMember(7002, true).await()
        assertEquals(Member.MemberStatus.ACTIVE_MEMBER to 1, sam.status to sam.listOnDirectory)
        // The directory flag for member 7001 is set to 0; the call returns it as 0 and the stored
        // row holds 0.0.
        assertEquals(0, repo.updateMember(7001, 1, 0).await().listOnDirectory)
        assertEquals(0.0, record("members", "member_id", 7001)["list_on_directory"])
        // Updating member 7001's account to location 101 writes primary_location_id on account
        // 8001.
        assertEquals("101", repo.updateUserAccount(7001, 101).await().primary_location_id)
        assertEquals(101.0, record("accounts", "account_id", 8001)["primary_location_id"])
        // A new 4×4 bitmap is enough for the upload, and the stored image path ends in .jpg.
        assertTrue(repo.setProfilePic(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).await())
        assertTrue(record("users", "user_id", 5001)["image_path"].toString().endsWith(".jpg"))
    }

    @Test
    fun settingsPropertiesSkillsTermsMembersAndContracts() {
        login()
        val settings = repo.getNotificationSettings().await()
        // Of settings 19, 20 and 27 only 19 is on at first; turning 27 on returns its id, and it
        // then reads as on.
        assertEquals(listOf(true, false, false), listOf(19, 20, 27).map { settings.isOn(it) })
        assertEquals(27, repo.updateNotificationSettings(27, NotificationStatus.ON).await())
        assertTrue(repo.getNotificationSettings().await().isOn(27))
        val groups = repo.getCustomPropertyGroups(VENUE_ID, "venues_members", 7001, true, null).await()
        assertEquals(listOf("About you"), groups.map { it.name })
        assertEquals(listOf("M"), groups[0].properties!![0].values.map { it.value })
        // Setting property 1311 for member 7001 with the list [3] and an empty second list changes
        // its value from M to L, which is read back with true as the last argument.
        assertTrue(repo.setCustomProperty(1311, 7001, arrayListOf(3), arrayListOf()).await())
        assertEquals(listOf("L"), repo.getCustomPropertyGroups(VENUE_ID, "venues_members", 7001, true, true).await()[0].properties!!.single().values.map { it.value })
        // The search term itself comes first, then the matching skills with their counts.
        assertEquals(listOf(Skill("des"), Skill("Design", 2)), repo.searchUserSkills("des").await())
        assertTrue(repo.agreeToCustomTerms(VENUE_ID, 7001).await())
        assertNotNull(record("members", "member_id", 7001)["terms_agreed_timestamp"])
        assertEquals(listOf("Sam Lee sam@prilatia.test"), repo.searchMember("sam").await().map { "${it.firstname} ${it.lastname} ${it.emailAddress}" })
        // Contracts come back for accounts 8001 and 8003, the same ids as the active plans in the
        // plans tests.
        assertEquals(listOf("8001", "8003"), repo.getAccountContracts().await().map { it.account.accountId })
    }

    @Test
    fun favouritesDeviceSurveyUpdatesAndOrganization() {
        login()
        assertTrue(repo.setResourceFavorite(602, true).await())
        assertTrue(repo.setResourceFavorite(601, false).await())
        // Adding 602 and removing 601 leaves only 602 in the favorites list.
        assertEquals(listOf(602.0), record("users", "user_id", 5001)["favorites"])
        val device = DeviceInformation(app)
        // updateDeviceInfo returns a value equal to the device it was given, and a devices row
        // links that device id to user 5001.
        assertEquals(device, repo.updateDeviceInfo(device).await())
        assertTrue(table("devices").any { it["device_id"] == device.deviceId && it["user_id"] == 5001.0 })
        // obtainSurveyQuestion emits question 1401 now and is empty once that question has been
        // answered.
        val question = repo.obtainSurveyQuestion().toSingle().await()
        assertEquals(1401, question.questionId)
        assertTrue(repo.answerSurveyQuestion(question, "9", "The people", false).await())
        assertEquals("9", table("survey_answers").single()["answer1"])
        assertTrue(repo.obtainSurveyQuestion().isEmpty.await())
        // List(2) calls userNotification twice in order, giving two titles; a third call fails
        // with GENERIC.
        assertEquals(listOf("Invoice ready", "Holiday hours"), List(2) { repo.userNotification().await().title })
        assertEquals(ErrorType.GENERIC, errorOf { repo.userNotification().await() }.errorType)
        // getOrganization completes after a single organization; after PersistenceUtil flush it
        // still returns that organization.
        assertEquals(listOf("Blue Fin Studio"), repo.getOrganization(301).toList().await().map { it.name })
        PersistenceUtil(app).flush()
        assertEquals("Blue Fin Studio", repo.getOrganization(301).await().name)
    }

    @Test
    fun checkInFlowWithEachValidateMessage() {
        login()
        // Locations are loaded before 101 is selected; selectVenueLocation is called again with
        // 102 for the third member.
        component.venueRepository().getLocations(true).await()
        component.venueRepository().selectVenueLocation(101)
        // Local helper that builds a CheckIn for the location with VENUE_ID, leaves the other
        // fields null or false, and validates it for whoever is logged in.
        fun validate(location: Int) = repo.checkInValidate(CheckIn(location, false, null, null, null, VENUE_ID, null)).await()
        assertFalse(repo.checkInStatus(101).await().checkedIn)
        val unlimited = validate(101)
        // For the first member the check is plain: checkedIn true, a check-in message and account
        // 8001.
        assertEquals(listOf(true, "Check in to Harbour Street", "8001"), listOf(unlimited.checkedIn, unlimited.messageText, unlimited.accountId))
        assertTrue(repo.checkIn(101, unlimited.accountId).await().checkedIn && repo.checkInStatus(101).await().checkedIn)
        assertFalse(repo.checkOut(101).await().checkedIn)
        // Checking out sets checkout_timestamp on that user's last check-in row; a second checkout
        // then fails with GENERIC.
        assertNotNull(table("checkins").last { it["user_id"] == 5001.0 }["checkout_timestamp"])
        assertEquals(ErrorType.GENERIC, errorOf { repo.checkOut(101).await() }.errorType)
        // For the second member, validating at 101 says a day pass of allowance will be used, on
        // account 8003.
        login("sam@prilatia.test", "harbour-desk-2")
        val allowance = validate(101)
        assertEquals("1 day pass of your allowance will be used" to "8003", allowance.messageText to allowance.accountId)
        login("riley@prilatia.test", "harbour-desk-4")
        component.venueRepository().selectVenueLocation(102)
        val charged = validate(102)
        // The third member at 102 is charged on account 8007; at 101 the same member gets no
        // message and no account.
        assertEquals("$12.50 will be added to your personal invoice" to "8007", charged.messageText to charged.accountId)
        assertEquals(null to null, validate(101).let { it.messageText to it.accountId })
    }

    @Test
    fun withoutASessionUserCallsAreRefused() {
        val graph = errorOf { repo.getMe().await() }
        assertEquals(ErrorType.GRAPH_AUTHENTICATION to "Session Expired", graph.errorType to graph.title)
        // updateDeviceInfo is refused with UNAUTHORIZED and the message that no user is logged in
        // locally, while getMe above reports GRAPH_AUTHENTICATION.
        val local = errorOf { repo.updateDeviceInfo(DeviceInformation(app)).await() }
        assertEquals(ErrorType.UNAUTHORIZED to "User not logged in locally", local.errorType to local.message)
    }
}
