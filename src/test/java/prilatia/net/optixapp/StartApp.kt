/*
 * Drives a full app start and records what the home screen shows. The test logs in, loads the
 * locations and then launches the manifest launcher activity. It next builds whichever activity
 * the launcher started and waits for the screen's visible text to contain "printer". After that it
 * writes that text and a rendered PNG of the screen. Native graphics mode is set so that drawing
 * the decor view produces real pixels.
 */
package prilatia.net.optixapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import prilatia.net.optixapp.testing.AppTest

/**
 * The README's start command: the seeded member is logged in, the manifest's launcher activity starts and leads
 * home; the screen's visible text and a screenshot are left under target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun launcherLeadsTheMemberHomeToTheVenueFeed() {
        login()
        // The locations are loaded before launch, so the home screen's start is not waiting on
        // them.
        component.venueRepository().getLocations(false).await()
        val launcher = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Only the first activity the launcher starts is built, not any later one.
        val home = start(shadowOf(launcher).nextStartedActivity)
        awaitUntil { visibleText(home.window.decorView).any { it.contains("printer", ignoreCase = true) } }

        val out = File("target/start").apply { mkdirs() }
        val text = visibleText(home.window.decorView)
        File(out, "screen.txt").writeText(text.joinToString("\n", postfix = "\n"))
        val root = home.window.decorView
        // The bitmap matches the decor view's laid-out size, and the view draws itself into it.
        // The test then checks that the PNG is not empty.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen of ${home.javaClass.simpleName}:\n" + text.joinToString("\n"))
        assertTrue(File(out, "screen.png").length() > 0)
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun visibleText(view: View): List<String> = when {
        // A view that is not shown drops its whole subtree. Texts come out depth-first, and blank
        // ones are skipped.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
