package prilatia.net.optixapp.login

import android.content.Intent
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
import prilatia.net.optixapp.features.login.RequestAccessActivity
import prilatia.net.optixapp.features.login.VenueSelectorActivity
import prilatia.net.optixapp.features.onboarding.OnboardingOverviewActivity
import prilatia.net.optixapp.testing.AppTest

class LoginScreensTest : AppTest() {

    private fun startedActivity(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    private fun continuedIntoApp(): Boolean =
        startedActivity() in listOf(OnboardingOverviewActivity::class.java.name, HomeActivity::class.java.name)

    private fun dialogTitle(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun launcherShowsLoginWhenLoggedOutAndGoesHomeWhenLoggedIn() {
        val loggedOut = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(loggedOut.isFinishing)
        assertTrue(loggedOut.findViewById<Button>(R.id.loginButton).isShown)

        login()
        val loggedIn = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(loggedIn.isFinishing)
        assertEquals(HomeActivity::class.java.name, startedActivity())
    }

    @Test
    fun logInWithSeededCredentialsChoosingTheVenue() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.emailEditText, MEMBER_EMAIL)
        activity.type(R.id.passwordEditText, MEMBER_PASSWORD)
        activity.findViewById<Button>(R.id.loginButton).performClick()

        val venues = activity.findViewById<LinearLayout>(R.id.venueListLayout)
        awaitUntil { venues.childCount == 3 }
        (1 until venues.childCount).map { venues.getChildAt(it) as Button }
            .first { it.text == "Prilatia Harbour Works" }.performClick()

        awaitUntil { continuedIntoApp() }
        assertTrue(component.authManager().isLoggedIn)
        assertEquals(VENUE_ID, component.venueManager().venueId)
    }

    @Test
    fun wrongPasswordAndEmptyEmailShowErrorDialogs() {
        component.venueManager().venueId = VENUE_ID
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals("Email required", dialogTitle())

        activity.type(R.id.emailEditText, MEMBER_EMAIL)
        activity.type(R.id.passwordEditText, "not-the-password")
        activity.findViewById<Button>(R.id.loginButton).performClick()
        awaitUntil { dialogTitle() == "Login Failed" }
        assertFalse(component.authManager().isLoggedIn)
    }

    @Test
    fun signUpCreatesTheAccount() {
        component.venueManager().venueId = VENUE_ID
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.emailEditText, "nina.new@prilatia.test")
        activity.type(R.id.passwordEditText, "new-desk-77")
        activity.type(R.id.firstNameEditText, "Nina")
        activity.type(R.id.lastNameEditText, "New")
        activity.findViewById<Button>(R.id.signupButton).performClick()

        awaitUntil { component.authManager().isLoggedIn }
        val user = table("users").single { it["email"] == "nina.new@prilatia.test" }
        assertEquals("Nina", user["first_name"])
        assertEquals(user["user_id"].toString().toDouble().toInt(), component.authManager().userId())
    }

    @Test
    fun venueSelectorListsMemberVenuesAndOpeningOneContinues() {
        login()
        val activity = Robolectric.buildActivity(VenueSelectorActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.venueRecyclerView)
        awaitUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val names = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.venueNameTextView).text }
        assertEquals(setOf("Prilatia Harbour Works", "Riverside Collective"), names.toSet())

        list.findViewHolderForAdapterPosition(names.indexOf("Prilatia Harbour Works"))!!.itemView.performClick()
        awaitUntil { continuedIntoApp() }
        assertEquals(VENUE_ID, component.venueManager().venueId)
    }

    @Test
    fun socialSignInSendsTheProviderAccount() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.emailEditText, MEMBER_EMAIL)
        login.findViewById<Button>(R.id.socialButton).performClick()
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(VenueSelectorActivity::class.java.name, intent.component?.className)

        val selector = Robolectric.buildActivity(VenueSelectorActivity::class.java, intent).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.venueRecyclerView)
        awaitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        awaitUntil { component.authManager().isLoggedIn }
        assertEquals(listOf("google"), table("users").single { it["email"] == MEMBER_EMAIL }["social_logins"])
        awaitUntil { continuedIntoApp() }
    }

    @Test
    fun requestAccessIsRecordedAndApprovalShowsApprovedDialog() {
        val email = "rowan.request@prilatia.test"
        component.venueManager().venueId = VENUE_ID
        val controller = Robolectric.buildActivity(
            RequestAccessActivity::class.java, Intent(app, RequestAccessActivity::class.java).putExtra("email", email)
        ).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.primaryButton).performClick()
        awaitUntil { table("access_requests").any { it["email"] == email } }

        server.approveAccess(email, VENUE_ID)
        activity.findViewById<TextView>(R.id.checkTextView).performClick()
        awaitUntil { dialogTitle() == "Approved" }
        controller.pause()
    }
}
