/*
 * Builds whatever activity the manifest names as launcher, so the run shows the same screen a
 * device would show first. Preferences start empty, so a sign-in screen is expected unless the
 * launcher does otherwise. The screen is drawn into a bitmap, and show() then walks the view tree
 * to print the visible text.
 */
package xyz.quadaro.quantumvoiceai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import xyz.quadaro.quantumvoiceai.stubs.StubServer

/**
 * The app's start (not one of the tests): hosts the app in Robolectric against the stand-ins of stubs/,
 * launches the manifest's launcher activity, writes its screen to target/screen.png and prints what it shows.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        // The server must be running and targeted before the activity is built, since its URL
        // fields are read at construction.
        val stub = StubServer().apply { pointAppHere() }
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null pointer if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        val screen = activity.window.decorView
        // A zero width or height here would make createBitmap throw, so this needs the layout pass
        // done by setup().
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("${activity.title} (${launcher.simpleName}) against the stand-ins at ${stub.url}; picture: target/screen.png")
        show(screen)
        stub.stop()
    }

    private fun show(view: View) {
        // A view that is not visible is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // An empty field prints its hint instead, so blank inputs still show what they are for.
        val shown = (view as? TextView)?.run { text.ifEmpty { hint ?: "" } }
        if (!shown.isNullOrEmpty()) println("  ${view.javaClass.simpleName}: $shown")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
