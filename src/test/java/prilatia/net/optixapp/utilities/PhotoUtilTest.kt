/*
 * Checks PhotoUtil's decoding, scaling and encoding on real Robolectric bitmaps. The picked-photo
 * test serves PNG bytes for a content URI through the shadow content resolver and counts opened
 * streams against closed ones. The second test checks the scaled sizes and that the Base64 text
 * decodes to a JPEG.
 */
package prilatia.net.optixapp.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun photo(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private fun Bitmap.size() = width to height

    @Test
    fun `a picked photo is sampled by its shorter side, and not when it is within bounds, and its streams are closed`() {
        var open = 0
        fun picked(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Pair<Int, Int> {
            val png = ByteArrayOutputStream().also { photo(width, height).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val uri = Uri.parse("content://media/picked")
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
                // Counts each stream opened; the close override counts it down again, so a stream
                // left open leaves open above zero.
                open++
                object : ByteArrayInputStream(png) { override fun close() { open-- } }
            }
            return PhotoUtil.decodeSampledBitmapFromUri(app, uri, reqWidth, reqHeight).size()
        }
        // Halving 400×300 once gives 200×150, which still covers the 100×150 asked for; halving
        // again would fall short, so half size is expected. A 500×500 request exceeds the photo,
        // which comes back whole.
        assertEquals(200 to 150, picked(400, 300, 100, 150))
        assertEquals(150 to 200, picked(300, 400, 150, 100))
        assertEquals(400 to 300, picked(400, 300, 500, 500))
        assertEquals(0, open)
    }

    @Test
    fun `a photo is scaled to its shorter side and encoded as base64 JPEG`() {
        // The shorter side becomes 100 and the longer keeps the ratio: 400·100/300 = 133.3, giving
        // 133×100.
        assertEquals(133 to 100, PhotoUtil.createBitmapWithSizeAndBitmap(100, photo(400, 300)).size())
        assertEquals(100 to 133, PhotoUtil.createBitmapWithSizeAndBitmap(100, photo(300, 400)).size())
        val jpeg = Base64.decode(PhotoUtil.bitmapToBase64(photo(40, 30)), Base64.DEFAULT)
        // 0xFF 0xD8 is the JPEG start-of-image marker; the mask with 0xFF removes the sign of the
        // Kotlin Byte.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(40 to 30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).size())
    }
}
