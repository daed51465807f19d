package prilatia.net.optixapp.home

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.features.Features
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
        login()
        PersistenceUtil.selectVenueLocationId(app, LOCATION_ID)
    }

    private fun openHome(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        awaitUntil { postView(home, PRINTER_POST) != null }
        return home
    }

    private fun rows(home: HomeActivity): List<View> {
        val list = home.findViewById<RecyclerView>(R.id.feedRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun postView(home: HomeActivity, message: String): View? =
        rows(home).firstOrNull { it.findViewById<TextView>(R.id.postMessageTextView)?.text == message }

    private fun likes(postId: Int): List<Int> =
        (table("posts").first { it["post_id"] == postId.toDouble() }["likes"] as List<*>).map { (it as Double).toInt() }

    @Test
    fun homeShowsTheFeedWithTheCreatePostHeaderAndLikeUnlikeChangeTheStore() {
        assertTrue(Features.with(app).hasFeature("feature.post_to_feed"))
        val home = openHome()
        assertNotNull(rows(home)[0].findViewById<EditText>(R.id.createPostEditText))
        assertNotNull(postView(home, "Welcome to all our new members this month!"))

        val like = { postView(home, PRINTER_POST)!!.findViewById<Button>(R.id.postLikeButton) }
        like().performClick()
        awaitUntil { likes(1103) == listOf(5001) }
        assertEquals("1 likes", postView(home, PRINTER_POST)!!.findViewById<TextView>(R.id.postLikesTextView).text)
        like().performClick()
        awaitUntil { likes(1103).isEmpty() }
    }

    @Test
    fun deletingOwnPostRemovesItFromTheStoreAndTheFeed() {
        val home = openHome()
        assertEquals(View.GONE, postView(home, "Welcome to all our new members this month!")!!.findViewById<View>(R.id.postDeleteButton).visibility)
        postView(home, PRINTER_POST)!!.findViewById<Button>(R.id.postDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUntil { table("posts").first { it["post_id"] == 1103.0 }["deleted"] == true && postView(home, PRINTER_POST) == null }
    }

    @Test
    fun anEmptyPostIsRefusedAndAWrittenOneIsPosted() {
        val home = openHome()
        val header = rows(home)[0]
        val before = table("posts").size
        header.findViewById<Button>(R.id.createPostButton).performClick()
        assertEquals(app.getString(R.string.feed_empty_post), ShadowToast.getTextOfLatestToast())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, table("posts").size)

        header.findViewById<EditText>(R.id.createPostEditText).setText("Spare monitor at the front desk.")
        header.findViewById<Button>(R.id.createPostButton).performClick()
        awaitUntil { postView(home, "Spare monitor at the front desk.") != null }
        assertEquals(listOf(101.0), table("posts").last()["location_ids"])
    }

    @Test
    fun theHomeMenuStartsEachTarget() {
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
        targets.forEach { (button, target) ->
            home.findViewById<Button>(button).performClick()
            assertEquals(target.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    private companion object {
        const val LOCATION_ID = 101
        const val PRINTER_POST = "The printer on level 2 is working again."
    }
}
