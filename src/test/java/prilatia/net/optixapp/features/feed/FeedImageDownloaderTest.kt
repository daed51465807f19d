/*
 * Checks the feed image size under a 360dp-wide, xxhdpi screen. At density 3, the width is (360 −
 * 32) × 3 = 984 px and the height is 984 × 3 / 4 = 738 px.
 */
package prilatia.net.optixapp.features.feed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-xxhdpi")
class FeedImageDownloaderTest {

    @Test
    fun `a feed item is the screen width less 32dp, and three quarters of that high`() {
        val width = getFeedItemWidth(RuntimeEnvironment.getApplication())
        assertEquals(984 to 738, width to getFeedItemHeight(width))
    }
}
