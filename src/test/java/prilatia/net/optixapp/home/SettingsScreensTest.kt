/*
 * Drives SettingsActivity as the logged-in member and checks that its switches, the phone dialog
 * and the change-password row update the users and members tables. Before each test it waits for
 * the directory switch to show as on, which marks the settings as loaded. Each switch is found
 * inside its own cell layout through the shared switchButton id.
 */
package prilatia.net.optixapp.home

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.settings.ChangePasswordActivity
import prilatia.net.optixapp.features.settings.SettingsActivity
import prilatia.net.optixapp.fragments.dialogs.TextInputDialogFragment
import prilatia.net.optixapp.geolocation.geofence.GPSService
import prilatia.net.optixapp.testing.AppTest

class SettingsScreensTest : AppTest() {

    private lateinit var settings: SettingsActivity

    @Before
    fun openSettings() {
        login()
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        awaitUntil { switch(R.id.listOnDirectoryCell).isChecked }
    }

    /**
     * Every cell reuses the id switchButton, so the search has to start from the cell rather than
     * from the activity.
     */
    private fun switch(cell: Int): SwitchCompat = settings.findViewById<ViewGroup>(cell).findViewById(R.id.switchButton)

    /**
     * Returns the stored record of user 5001, the member these tests are logged in as.
     */
    private fun alex(): Map<String, Any?> = table("users").first { it["user_id"] == 5001.0 }

    private fun inputs(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { inputs(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The first idle lets the dialog fragment tagged "phone" be added before it is looked up; the
     * second runs validation and any toast after confirming.
     */
    private fun enterPhone(phone: String) {
        settings.findViewById<View>(R.id.phoneCell).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (settings.supportFragmentManager.findFragmentByTag("phone") as TextInputDialogFragment).dialog as AlertDialog
        inputs(dialog.window!!.decorView).single().setText(phone)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachSwitchSendsItsIdAndSilentModeStartsGpsService() {
        val confirmation = switch(R.id.bookingConfirmationNotificationCell)
        assertTrue(confirmation.isEnabled)
        val wasOn = confirmation.isChecked
        confirmation.performClick()
        // The notification map is keyed by id as a string, so "19" is this switch; the expected
        // value is the opposite of the state before the tap, 1.0 for on and 0.0 for off.
        awaitUntil { (alex()["notifications"] as? Map<*, *>)?.get("19") == if (wasOn) 0.0 else 1.0 }

        switch(R.id.listOnDirectoryCell).performClick()
        // Member 7001's directory flag becomes 0.0 because the switch was on, which setup waited
        // for.
        awaitUntil { table("members").first { it["member_id"] == 7001.0 }["list_on_directory"] == 0.0 }

        // Notification policy access is granted first so that the silent-mode switch goes on to
        // start the service.
        shadowOf(settings.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        switch(R.id.silentModeCell).performClick()
        // generateSequence stops at the first null, which drains every started service, so
        // GPSService is found whatever else started alongside it.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(GPSService::class.java.name in started)
    }

    @Test
    fun thePhoneDialogUpdatesTheStoreAndAWrongNumberIsRefused() {
        // A value containing letters fails the format check and shows the toast, while the number
        // in international format is saved.
        enterPhone("12ab")
        assertEquals("This phone number does not match the global standard", ShadowToast.getTextOfLatestToast())

        enterPhone("+64215550177")
        awaitUntil { alex()["phone"] == "+64215550177" }
    }

    @Test
    fun oneTapOpensOneChangePasswordWhichNeedsBothPasswordsAndSendsThem() {
        // A real down and up pair 50 ms apart is sent instead of performClick, to check that one
        // touch starts exactly one screen.
        val now = SystemClock.uptimeMillis()
        val row = settings.findViewById<View>(R.id.passwordChangeCell)
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val started: Intent = shadowOf(settings).nextStartedActivity
        assertEquals(ChangePasswordActivity::class.java.name, started.component!!.className)
        // Null here means the same tap did not queue a second ChangePasswordActivity.
        assertNull(shadowOf(settings).nextStartedActivity)

        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, started).setup().get()
        change.findViewById<EditText>(R.id.currentPasswordEditText).setText(MEMBER_PASSWORD)
        // With only the current password filled in, the missing-password toast shows and the
        // screen stays open.
        change.findViewById<View>(R.id.changePasswordButton).performClick()
        assertEquals(app.getString(R.string.change_password_missing), ShadowToast.getTextOfLatestToast())
        assertFalse(change.isFinishing)

        change.findViewById<EditText>(R.id.newPasswordEditText).setText("harbour-desk-new")
        change.findViewById<View>(R.id.changePasswordButton).performClick()
        // Once both fields are set, success finishes the screen and the stored password becomes
        // the new one.
        awaitUntil { change.isFinishing }
        assertEquals("harbour-desk-new", alex()["password"])
    }
}
