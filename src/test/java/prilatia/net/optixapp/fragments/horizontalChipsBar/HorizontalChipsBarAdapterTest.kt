/*
 * Renders a two-chip horizontal bar in a bare activity and checks the chip backgrounds. The first
 * chip is selected and filled with the primary colour, and the second is outlined with a white
 * fill. Tapping the second chip reports position 1.
 */
package prilatia.net.optixapp.fragments.horizontalChipsBar

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragments.horizontalChipsBar.HorizontalChipsBarAdapter.ChipItem
import prilatia.net.optixapp.fragments.horizontalChipsBar.HorizontalChipsBarAdapter.ChipItemType.NORMAL

@RunWith(RobolectricTestRunner::class)
class HorizontalChipsBarAdapterTest {

    @Test
    fun `the selected chip is filled, the others outlined, and a tap reports its position`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts at -1, so a tap that never reaches the callback fails the check.
        var tapped = -1
        val bar = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            adapter = HorizontalChipsBarAdapter(activity, arrayListOf(ChipItem(NORMAL, "All", true), ChipItem(NORMAL, "Desks", false))) { _, position -> tapped = position }
        }
        activity.setContentView(bar)
        // Idling the main looper lets the RecyclerView lay out and bind both chips before
        // getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle()
        val chips = listOf(bar.getChildAt(0), bar.getChildAt(1))
        val filled = listOf(R.color.colorPrimary, R.color.white).map { ContextCompat.getColor(activity, it) }
        // The fill colour comes from each GradientDrawable's colour state list.
        assertEquals(filled, chips.map { (it.background as GradientDrawable).color!!.defaultColor })
        chips[1].performClick()
        assertEquals(1, tapped)
    }
}
