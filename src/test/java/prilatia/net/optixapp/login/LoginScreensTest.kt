/*
 * Walks the login, sign-up, social sign-in, venue choice and access-request flows from
 * LoginActivity under Robolectric, against the test server. launcher waits until venueManager
 * reports a network, while launcherWithoutNetwork first sets the server's venue config to no
 * network before building the launcher. Screens hand off through started intents: chooseVenue
 * builds VenueSelectorActivity from the last started intent, taps a venue by name and returns the
 * intent that follows, which the test then builds into the next screen. Success is judged by
 * continuedIntoApp, which accepts either onboarding or home as the next screen.
 */
package prilatia.net.optixapp.login

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.features.login.LoginActivity
import prilatia.net.optixapp.features.login.LoginFlowUtil
import prilatia.net.optixapp.features.login.RequestAccessActivity
import prilatia.net.optixapp.features.login.VenueSelectorActivity
import prilatia.net.optixapp.features.onboarding.OnboardingOverviewActivity
import prilatia.net.optixapp.testing.AppTest

class LoginScreensTest : AppTest() {

    /**
     * Peeks without removing the intent, so a later nextStartedActivity still returns it.
     */
    private fun startedActivity(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    private fun continuedIntoApp(): Boolean =
        startedActivity() in listOf(OnboardingOverviewActivity::class.java.name, HomeActivity::class.java.name)

    /**
     * Null until an AlertDialog has been shown, or when the latest one has no title.
     */
    private fun dialogTitle(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The launcher, once it has asked whether the app serves a network. */
    private fun launcher(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { awaitUntil { component.venueManager().isNetwork } }

    /** The launcher of a fresh install, with the server's venue 24773 not a network. */
    private fun launcherWithoutNetwork(): LoginActivity {
        server.set("venues", VENUE_ID, "app_config", mapOf("network" to false))
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Taps the venue in the selector that the last screen started, then the screen that follows it. */
    private fun chooseVenue(name: String): Intent {
        // Removes the selector's intent from the queue, so the next started intent is the one the
        // venue tap produces.
        val selector = Robolectric.buildActivity(VenueSelectorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.venueRecyclerView)
        // Waits until at least one row is bound, because the venues load asynchronously and
        // unbound positions return null.
        awaitUntil { (0 until list.adapter!!.itemCount).any { list.findViewHolderForAdapterPosition(it) != null } }
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.venueNameTextView).text == name }.performClick()
        // Peeks until the tap has started something, then removes that intent so the caller
        // receives it.
        awaitUntil { startedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun launcherShowsLoginWhenLoggedOutAndGoesHomeWhenLoggedIn() {
        // With nobody logged in, the launcher stays open and shows the login button.
        val loggedOut = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(loggedOut.isFinishing)
        assertTrue(loggedOut.findViewById<Button>(R.id.loginButton).isShown)

        login()
        val loggedIn = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Once logged in, the launcher finishes itself and starts home directly.
        assertTrue(loggedIn.isFinishing)
        assertEquals(HomeActivity::class.java.name, startedActivity())
    }

    @Test
    fun withoutANetworkLogInListsTheMembersVenuesAndContinuesAsTheChosenOnesMember() {
        val activity = launcherWithoutNetwork()
        activity.type(R.id.emailEditText, MEMBER_EMAIL)
        activity.type(R.id.passwordEditText, MEMBER_PASSWORD)
        activity.findViewById<Button>(R.id.loginButton).performClick()

        val venues = activity.findViewById<LinearLayout>(R.id.venueListLayout)
        // Three children are expected: index 0 is skipped, and the rest are cast to Button as one
        // button per venue the member belongs to.
        awaitUntil { venues.childCount == 3 }
        (1 until venues.childCount).map { venues.getChildAt(it) as Button }
            .first { it.text == "Riverside Collective" }.performClick()

        awaitUntil { continuedIntoApp() }
        assertTrue(component.authManager().isLoggedIn)
        // Choosing the second venue logs in as its member 7003 at venue 24774.
        assertEquals(24774, component.venueManager().venueId)
        assertEquals(7003, component.authManager().memberId())
    }

    @Test
    fun withoutANetworkANewPersonChoosesAVenueNearTheDeviceThenNeedsANameToSignUp() {
        val activity = launcherWithoutNetwork()
        // Permission and a simulated GPS fix are set before sign-up is tapped, so a device
        // position is available while venues are offered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -41.2867; longitude = 174.7765 })
        activity.apply { type(R.id.emailEditText, "nora.near@prilatia.test") }.findViewById<Button>(R.id.signupButton).performClick()
        val signup = Robolectric.buildActivity(LoginActivity::class.java, chooseVenue("Prilatia Harbour Works")).setup().get()
        // The screen after the venue choice is LoginActivity again, with the flow extra set to
        // sign-up.
        assertEquals(LoginFlowUtil.FLOW_SIGNUP, signup.intent.getIntExtra("flow", -1))
        signup.findViewById<Button>(R.id.signupButton).performClick()
        // Signing up with no names entered shows the "Name required" dialog.
        assertEquals("Name required", dialogTitle())
    }

    @Test
    fun oneVenueNetworkMemberIsRefusedWithAWrongPasswordAndGetsInWithTheRightOneChoosingNothing() {
        val activity = launcher()
        activity.findViewById<Button>(R.id.loginButton).performClick()
        // With an empty email, the login button shows only the "Email required" dialog.
        assertEquals("Email required", dialogTitle())

        activity.type(R.id.emailEditText, "sam@prilatia.test")
        activity.type(R.id.passwordEditText, "not-the-password")
        activity.findViewById<Button>(R.id.loginButton).performClick()
        awaitUntil { dialogTitle() == "Login Failed" }
        // A wrong password shows "Login Failed" and leaves nobody logged in.
        assertFalse(component.authManager().isLoggedIn)

        activity.type(R.id.passwordEditText, "harbour-desk-2")
        activity.findViewById<Button>(R.id.loginButton).performClick()
        awaitUntil { continuedIntoApp() }
        assertEquals(VENUE_ID, component.venueManager().venueId)
        assertEquals(7002, component.authManager().memberId())
        // The venue list holds a single child, so this member had nothing to choose before getting
        // in.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.venueListLayout).childCount)
    }

    @Test
    fun aNewPersonChoosesANetworkVenueThenSignsUp() {
        val email = "nina.new@prilatia.test"
        launcher().apply { type(R.id.emailEditText, email) }.findViewById<Button>(R.id.signupButton).performClick()
        val signup = Robolectric.buildActivity(LoginActivity::class.java, chooseVenue("Prilatia Harbour Works")).setup().get()
        // The email typed on the launcher is carried into the sign-up screen.
        assertEquals(email, signup.findViewById<EditText>(R.id.emailEditText).text.toString())
        signup.type(R.id.passwordEditText, "new-desk-77")
        signup.type(R.id.firstNameEditText, "Nina")
        signup.type(R.id.lastNameEditText, "New")
        signup.findViewById<Button>(R.id.signupButton).performClick()

        awaitUntil { continuedIntoApp() }
        val user = table("users").single { it["email"] == email }
        assertEquals("Nina", user["first_name"])
        // user_id comes back from the table as a Double, so it is parsed and turned into an Int to
        // compare with the auth manager.
        assertEquals(user["user_id"].toString().toDouble().toInt(), component.authManager().userId())
        // The new member is linked to the chosen venue.
        assertEquals(VENUE_ID.toDouble(), table("members").single { it["user_id"] == user["user_id"] }["venue_id"])
    }

    @Test
    fun venueSelectorListsMemberVenuesAndOpeningOneContinues() {
        login()
        val activity = Robolectric.buildActivity(VenueSelectorActivity::class.java, VenueSelectorActivity.getStartingIntent(app, email = MEMBER_EMAIL)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.venueRecyclerView)
        // Waits for two items and for position 1 to be bound, so both names can be read.
        awaitUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        // The order is not fixed, so the names are compared as a set and the tap uses the index
        // that was found.
        val names = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.venueNameTextView).text }
        assertEquals(setOf("Prilatia Harbour Works", "Riverside Collective"), names.toSet())

        list.findViewHolderForAdapterPosition(names.indexOf("Prilatia Harbour Works"))!!.itemView.performClick()
        awaitUntil { continuedIntoApp() }
        assertEquals(VENUE_ID, component.venueManager().venueId)
    }

    @Test
    fun aNewEmailSignsInSociallyAndReachesOnboarding() {
        val email = "sol.social@prilatia.test"
        launcher().apply { type(R.id.emailEditText, email) }.findViewById<Button>(R.id.socialButton).performClick()
        // Social sign-in with a new email goes straight to onboarding after the venue choice, logs
        // the user in, and records google as the new user's social login.
        assertEquals(OnboardingOverviewActivity::class.java.name, chooseVenue("Prilatia Harbour Works").component?.className)
        assertTrue(component.authManager().isLoggedIn)
        assertEquals(listOf("google"), table("users").single { it["email"] == email }["social_logins"])
    }

    @Test
    fun anApprovedAccessRequestCompletesTheRegistration() {
        val email = "rowan.request@prilatia.test"
        launcher().apply { type(R.id.emailEditText, email) }.findViewById<Button>(R.id.signupButton).performClick()
        val intent = chooseVenue("Riverside Collective")
        // For the second venue, the selector hands off to RequestAccessActivity instead of a
        // sign-up screen.
        assertEquals(RequestAccessActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(RequestAccessActivity::class.java, intent).setup()
        controller.get().findViewById<Button>(R.id.primaryButton).performClick()
        awaitUntil { table("access_requests").any { it["email"] == email } }

        // The server approves the request for venue 24774 between sending the request and tapping
        // the check.
        server.approveAccess(email, 24774)
        controller.get().findViewById<TextView>(R.id.checkTextView).performClick()
        awaitUntil { dialogTitle() == "Approved" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUntil { startedActivity() != null }
        // After approval, registration continues in a LoginActivity built from the started intent,
        // where a password and names complete it.
        val registration = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        registration.type(R.id.passwordEditText, "river-desk-5")
        registration.type(R.id.firstNameEditText, "Rowan")
        registration.type(R.id.lastNameEditText, "Request")
        registration.findViewById<Button>(R.id.signupButton).performClick()
        awaitUntil { continuedIntoApp() }
        assertTrue(component.authManager().isLoggedIn)
        // The request screen's controller is kept from the start so that it can be paused at the
        // end.
        controller.pause()
    }
}
