/*
 * Exercises the resource assignments list and detail screens against the seeded data. The active
 * list first shows 51 rows. Scrolling to the end loads more, up to 57 rows, whose last row is the
 * all-loaded footer. The ended tab shows three rows, and tapping one opens its detail, which has
 * the same name and an ENDED status. A second member's ended tab shows the empty text while the
 * adapter still holds one row.
 */
package prilatia.net.optixapp.assignments

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.resourceAssignments.ui.ResourceAssignmentDetailActivity
import prilatia.net.optixapp.features.resourceAssignments.ui.ResourceAssignmentsActivity
import prilatia.net.optixapp.testing.AppTest

class ResourceAssignmentsScreensTest : AppTest() {

    /**
     * Without an explicit measure and layout at 480 by 800 px, the list binds no children, and
     * findViewHolderForAdapterPosition returns null.
     */
    private fun RecyclerView.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
    }

    @Test
    fun activeListPagesPastFiftyAndAnEndedAssignmentOpensItsDetail() {
        login()
        val screen = Robolectric.buildActivity(ResourceAssignmentsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { list.adapter!!.itemCount == 51 }

        list.layOut()
        // Position 50 is the last row of the first 51. Laying the list out there binds it, which
        // leads to the next page.
        list.scrollToPosition(50)
        list.layOut()
        awaitUntil { list.adapter!!.itemCount == 57 }
        list.scrollToPosition(56)
        list.layOut()
        // Position 56 is the last of the 57 rows, so it must be the footer.
        val footer = list.findViewHolderForAdapterPosition(56)!!.itemView.findViewById<TextView>(R.id.titleTextView)
        assertEquals(app.getString(R.string.resource_assignments_all_loaded), footer.text)

        screen.findViewById<Button>(R.id.endedButton).performClick()
        awaitUntil { list.adapter!!.itemCount == 3 }
        list.layOut()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        val title = row.findViewById<TextView>(R.id.titleTextView).text.toString()
        row.performClick()

        // The detail screen is built from the intent the row tap started, so it receives the ids
        // the list passed.
        val detail = Robolectric.buildActivity(ResourceAssignmentDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val name = detail.findViewById<TextView>(R.id.nameTextView)
        awaitUntil { name.text.isNotEmpty() }
        assertEquals(title, name.text)
        assertEquals("Status: ENDED", detail.findViewById<TextView>(R.id.statusTextView).text)
    }

    @Test
    fun endedListShowsTheEmptyStateWhenEmpty() {
        // Logs in as a different seeded member, whose active and ended lists both show the empty
        // text.
        login("riley@prilatia.test", "harbour-desk-4")
        val screen = Robolectric.buildActivity(ResourceAssignmentsActivity::class.java).setup().get()
        val empty = screen.findViewById<TextView>(R.id.emptyTextView)
        awaitUntil { empty.visibility == View.VISIBLE }
        screen.findViewById<Button>(R.id.endedButton).performClick()
        awaitUntil { empty.visibility == View.VISIBLE }
        // With the empty state shown, the adapter still reports one row.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
