/*
 * Drives HomeActivity under Robolectric and checks that the feed, post creation, likes, deletion,
 * comments and the home menu show up on screen and also reach the server's tables. Before each
 * test the member logs in and location 101 is selected, and openHome then waits until the printer
 * post row is bound, because the feed arrives asynchronously. Rows are read from the
 * RecyclerView's attached children, and the tests take child 0 as the create-post header. Store
 * checks read raw table maps in which numbers are held as Double, so ids are compared as 1103.0
 * and 101.0.
 */
package prilatia.net.optixapp.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.feed.FeedCommentsActivity
import prilatia.net.optixapp.features.payments.ui.InvoiceListActivity
import prilatia.net.optixapp.features.profile.MyProfileActivity
import prilatia.net.optixapp.features.reportIssue.ReportIssueActivity
import prilatia.net.optixapp.features.resourceAssignments.ui.ResourceAssignmentsActivity
import prilatia.net.optixapp.features.settings.SettingsActivity
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.ui.VenueLocationSelectionActivity

class HomeScreensTest : AppTest() {

    @Before
    fun loginAtHarbourStreet() {
        // The selected location decides which feed is loaded, which cache file name is used and
        // which location id a new post carries.
        login()
        PersistenceUtil.selectVenueLocationId(app, LOCATION_ID)
    }

    /**
     * The controller is optional so that a test can keep it and drive the later lifecycle steps,
     * as the cache test does; setup() creates, starts and resumes the activity.
     */
    private fun openHome(controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java)): HomeActivity {
        val home = controller.setup().get()
        // Waiting for one known post ensures rows are bound before any test inspects them, so no
        // test sees an empty list by mistake.
        awaitUntil { postView(home, PRINTER_POST) != null }
        return home
    }

    private fun rows(home: HomeActivity): List<View> {
        val list = home.findViewById<RecyclerView>(R.id.feedRecyclerView)
        // Only attached children are returned, not every adapter item, so a post scrolled out of
        // view would not be found.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Returns null when no bound row shows that message; rows that have no message view, such as
     * the header, are skipped by the safe call.
     */
    private fun postView(home: HomeActivity, message: String): View? =
        rows(home).firstOrNull { it.findViewById<TextView>(R.id.postMessageTextView)?.text == message }

    /**
     * Finds the stored post by id, matching against a Double because table numbers are held that
     * way, and turns its likes into Int user ids. first throws if no post has that id.
     */
    private fun likes(postId: Int): List<Int> =
        (table("posts").first { it["post_id"] == postId.toDouble() }["likes"] as List<*>).map { (it as Double).toInt() }

    @Test
    fun homeShowsTheFeedWithTheCreatePostHeaderAndLikeUnlikeChangeTheStore() {
        // Asserted before touching the header, so a failure here points at the feature flag rather
        // than at a missing view.
        assertTrue(Features.with(app).hasFeature("feature.post_to_feed"))
        val home = openHome()
        assertNotNull(rows(home)[0].findViewById<EditText>(R.id.createPostEditText))
        assertNotNull(postView(home, "Welcome to all our new members this month!"))

        // A lambda looks the button up again on every call, because the row may be rebound after a
        // like refreshes the list.
        val like = { postView(home, PRINTER_POST)!!.findViewById<Button>(R.id.postLikeButton) }
        like().performClick()
        // One like must store exactly the logged-in user's id 5001, and the count text must then
        // read "1 likes".
        awaitUntil { likes(1103) == listOf(5001) }
        assertEquals("1 likes", postView(home, PRINTER_POST)!!.findViewById<TextView>(R.id.postLikesTextView).text)
        like().performClick()
        awaitUntil { likes(1103).isEmpty() }
    }

    @Test
    fun deletingOwnPostRemovesItFromTheStoreAndTheFeed() {
        val home = openHome()
        // Delete is hidden on a post the member did not write, while the printer post's delete
        // button can be clicked.
        assertEquals(View.GONE, postView(home, "Welcome to all our new members this month!")!!.findViewById<View>(R.id.postDeleteButton).visibility)
        postView(home, PRINTER_POST)!!.findViewById<Button>(R.id.postDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion sets deleted to true on the stored post rather than removing the record, and
        // the row must also leave the feed.
        awaitUntil { table("posts").first { it["post_id"] == 1103.0 }["deleted"] == true && postView(home, PRINTER_POST) == null }
    }

    @Test
    fun anEmptyPostIsRefusedAndAWrittenOneIsPosted() {
        val home = openHome()
        val header = rows(home)[0]
        val before = table("posts").size
        // Posting with an empty input must show the empty-post toast; idling the main looper lets
        // any queued work run before the table size is compared, so nothing is stored.
        header.findViewById<Button>(R.id.createPostButton).performClick()
        assertEquals(app.getString(R.string.feed_empty_post), ShadowToast.getTextOfLatestToast())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, table("posts").size)

        header.findViewById<EditText>(R.id.createPostEditText).setText("Spare monitor at the front desk.")
        header.findViewById<Button>(R.id.createPostButton).performClick()
        awaitUntil { postView(home, "Spare monitor at the front desk.") != null }
        // The new post is stamped with the location selected in setup, 101, held as a Double.
        assertEquals(listOf(101.0), table("posts").last()["location_ids"])
    }

    @Test
    fun leavingHomeLeavesTheCacheFileHoldingTheShownPosts() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        // Collects the message text of every bound row, so the cache file can later be checked to
        // contain each one.
        val shown = rows(openHome(controller)).mapNotNull { it.findViewById<TextView>(R.id.postMessageTextView)?.text?.toString() }
        assertTrue(PRINTER_POST in shown)
        // Pausing, stopping and destroying the activity is expected to write feed_101.json under
        // disk_cache in the app cache directory.
        controller.pause().stop().destroy()
        val cache = File(app.cacheDir, "disk_cache/feed_$LOCATION_ID.json")
        awaitUntil { cache.exists() && shown.all { it in cache.readText() } }
    }

    @Test
    fun aPostWithAPhotoIsStoredWithItsImageAndShown() {
        val home = openHome()
        val header = rows(home)[0]
        header.findViewById<Button>(R.id.createPostPhotoButton).performClick()
        // Item 0 of the photo chooser dialog is expected to open a gallery pick through
        // ACTION_GET_CONTENT.
        shadowOf((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView).performItemClick(0)
        val gallery = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        val photo = File(app.cacheDir, "photo.png")
        // A real 4 by 4 PNG is written to the cache, so the returned URI points at a file that can
        // be decoded.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        header.findViewById<EditText>(R.id.createPostEditText).setText("New chairs in the lounge.")
        header.findViewById<Button>(R.id.createPostButton).performClick()
        awaitUntil { postView(home, "New chairs in the lounge.") != null }
        // The stored post must carry exactly one image, and its row must show the image view.
        assertEquals(1, (table("posts").last()["images"] as List<*>).size)
        assertEquals(View.VISIBLE, postView(home, "New chairs in the lounge.")!!.findViewById<View>(R.id.postImageView).visibility)
    }

    @Test
    fun aCommentIsWrittenAndDeletedThroughItsScreen() {
        val home = openHome()
        postView(home, PRINTER_POST)!!.findViewById<View>(R.id.postCommentsTextView).performClick()
        // The comments screen is built from the intent that home started, so it gets whatever
        // extras identify post 1103.
        val comments = Robolectric.buildActivity(FeedCommentsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        comments.findViewById<EditText>(R.id.chatMessageEditText).setText("Thanks for fixing it!")
        comments.findViewById<View>(R.id.chatSendButton).performClick()
        val list = comments.findViewById<LinearLayout>(R.id.chatMessagesContainer)
        // After one send the container holds two children: child 0 shows the author and message,
        // and tapping child 1 opens the delete confirmation.
        awaitUntil { list.childCount == 2 }
        assertEquals("Alex Morgan: Thanks for fixing it!", (list.getChildAt(0) as TextView).text)
        assertEquals(listOf(1103.0, "Thanks for fixing it!"), table("comments").last().let { listOf(it["post_id"], it["message"]) })

        list.getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming empties the container and must leave no stored comment on post 1103.
        awaitUntil { list.childCount == 0 }
        assertTrue(table("comments").none { it["post_id"] == 1103.0 })
    }

    @Test
    fun theHomeMenuStartsEachTarget() {
        // This test does not wait for the feed, because it only needs the menu buttons.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val targets = listOf(
            R.id.homeSettingsButton to SettingsActivity::class.java,
            R.id.homeProfileButton to MyProfileActivity::class.java,
            R.id.homeInvoicesButton to InvoiceListActivity::class.java,
            R.id.homePlansButton to PaymentFlowActivity::class.java,
            R.id.homeLocationButton to VenueLocationSelectionActivity::class.java,
            R.id.homeReportIssueButton to ReportIssueActivity::class.java,
            R.id.homeAssignmentsButton to ResourceAssignmentsActivity::class.java
        )
        // nextStartedActivity removes the intent it returns, so each click is matched to its own
        // intent in order.
        targets.forEach { (button, target) ->
            home.findViewById<Button>(button).performClick()
            assertEquals(target.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    /**
     * LOCATION_ID is the location chosen before each test, and PRINTER_POST is the message of post
     * 1103, which most tests act on.
     */
    private companion object {
        const val LOCATION_ID = 101
        const val PRINTER_POST = "The printer on level 2 is working again."
    }
}
