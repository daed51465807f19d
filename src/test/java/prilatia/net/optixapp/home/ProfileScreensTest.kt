/*
 * Exercises the member's own profile, another member's profile and the report-to-chat path under
 * Robolectric, checking what the screens show and what reaches the users and chat_messages tables.
 * Details, teams and pictures load asynchronously, so every step waits with awaitUntil before
 * reading views. Edits go through AlertDialogs whose inputs are found by walking the dialog's
 * decor view and taking the first EditText. The picture test runs in native graphics mode so that
 * real pixels can be read back from the shown bitmap.
 */
package prilatia.net.optixapp.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.connect.ChatActivity
import prilatia.net.optixapp.features.profile.MyProfileActivity
import prilatia.net.optixapp.features.profile.UserProfileViewActivity
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.PersistenceUtil

class ProfileScreensTest : AppTest() {

    /**
     * Reads the text of every child and assumes each one is a TextView; any other view makes the
     * cast throw.
     */
    private fun texts(container: LinearLayout): List<String> =
        (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString() }

    /**
     * A depth-first walk that gathers EditTexts in layout order, so index 0 is the first input in
     * the tree; views that are neither inputs nor groups add nothing.
     */
    private fun inputs(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { inputs(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun myProfileWithNoOneLoggedInClosesAskingToLogIn() {
        // With nobody logged in, the screen must finish during setup and show a toast asking the
        // user to log in again.
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        assertTrue(profile.isFinishing)
        assertEquals("No user found. Please log in again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun myProfileShowsUserDetailAndAnEditedBioPersists() {
        login()
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val details = profile.findViewById<LinearLayout>(R.id.profileDetailContainer)
        // Both conditions are awaited because the home location text can be filled after the
        // detail rows appear.
        awaitUntil { details.childCount > 0 && profile.findViewById<TextView>(R.id.profileHomeLocationTextView).text.endsWith("Harbour Street") }
        assertEquals("Alex Morgan", profile.findViewById<TextView>(R.id.profileNameTextView).text)
        assertTrue(texts(details).contains("Title: Product Designer"))
        assertTrue(profile.findViewById<TextView>(R.id.profileTeamsTextView).text.contains("Blue Fin Studio"))
        assertTrue(texts(profile.findViewById(R.id.profilePropertiesContainer)).contains("T-shirt size: M"))

        profile.findViewById<View>(R.id.profileEditExtendedButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The test treats the first input of the edit dialog as the bio field.
        inputs(dialog.window!!.decorView)[0].setText("Designs calm software and calm offices.")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { texts(details).contains("Bio: Designs calm software and calm offices.") }
        // The new bio must also be saved on the server for user 5001, the logged-in member.
        assertEquals("Designs calm software and calm offices.", table("users").first { it["user_id"] == 5001.0 }["bio"])
    }

    /**
     * Native graphics mode makes bitmaps decode to real pixels, which the colour check at the end
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theUploadedPictureStaysAfterAProfileEdit() {
        login()
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val details = profile.findViewById<LinearLayout>(R.id.profileDetailContainer)
        awaitUntil { details.childCount > 0 }
        profile.findViewById<View>(R.id.profilePhotoButton).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        val gallery = shadowOf(profile).nextStartedActivityForResult
        val picture = File(app.cacheDir, "red.png")
        // An 8 by 8 solid red PNG gives a pixel that stays clearly red after being encoded again.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The upload counts as done once the user's large image path ends in .jpg, even though a
        // PNG was picked.
        awaitUntil { table("users").first { it["user_id"] == 5001.0 }["image_lg_path"].toString().endsWith(".jpg") }

        // The edit that follows is the step that must not bring back an older picture.
        profile.findViewById<View>(R.id.profileEditExtendedButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        inputs(dialog.window!!.decorView)[0].setText("Likes red.")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { texts(details).contains("Bio: Likes red.") }
        val image = profile.findViewById<ImageView>(R.id.profileImageView)
        // Pixel (0,0) must be strongly red and weakly blue; these wide limits leave room for JPEG
        // loss and scaling.
        awaitUntil { ((image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)?.let { Color.red(it) > 200 && Color.blue(it) < 50 }) == true }
    }

    @Test
    fun anotherMembersProfileShowsNameAndTeamsAndReportOpensAPrefilledChatThatSends() {
        login()
        PersistenceUtil.selectVenueLocationId(app, 101)
        // Only user id 5002 is passed in, so the screen has to load the name and teams itself.
        val intent = Intent(app, UserProfileViewActivity::class.java).putExtra("User", User(5002))
        val profile = Robolectric.buildActivity(UserProfileViewActivity::class.java, intent).setup().get()
        val teams = profile.findViewById<TextView>(R.id.userProfileTeamsTextView)
        awaitUntil { teams.text.isNotEmpty() }
        assertEquals("Sam Lee", profile.findViewById<TextView>(R.id.userProfileNameTextView).text)
        assertTrue(teams.text.contains("Kiwi Code Co"))

        profile.findViewById<View>(R.id.userProfileReportButton).performClick()
        var chatIntent: Intent? = null
        // The chat starts asynchronously, so the loop polls the started-activity queue and keeps
        // the intent once one appears.
        awaitUntil { shadowOf(profile).nextStartedActivity?.also { chatIntent = it } != null }
        assertEquals(ChatActivity::class.java.name, chatIntent!!.component!!.className)
        // The chat is addressed to user 9001, not to the reported member 5002.
        assertEquals(9001, chatIntent!!.getIntExtra(ChatActivity.USER_ID, -1))

        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        val input = chat.findViewById<EditText>(R.id.chatMessageEditText)
        // The input arrives prefilled with details of the reported member, including their name.
        assertTrue(input.text.toString().contains("Name: Sam Lee"))
        // trim() followed by appending with no separator gives an exact string to compare after
        // sending.
        val message = input.text.toString().trim() + "spam in the feed"
        input.setText(message)
        chat.findViewById<View>(R.id.chatSendButton).performClick()
        val sent = chat.findViewById<LinearLayout>(R.id.chatMessagesContainer)
        awaitUntil { sent.childCount == 1 }
        assertEquals(message, texts(sent)[0])
        val stored = table("chat_messages").single()
        // The stored message must go from the logged-in user 5001 to user 9001 with exactly the
        // text shown.
        assertEquals(listOf(5001.0, 9001.0, message), listOf(stored["from_user_id"], stored["user_id"], stored["message"]))

        // A second send straight after the first must add nothing on screen or in the store;
        // idling first lets any queued work finish.
        chat.findViewById<View>(R.id.chatSendButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, sent.childCount)
        assertEquals(1, table("chat_messages").size)
    }
}
