package org.pelsavan.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import stubs.FamilyServerStub

/**
 * README's start: the real app in its host, Robolectric, against the stand-in family server on a
 * free loopback port. It launches TabMainActivity as a new user would, lets the first fetches come
 * back, prints the texts that the screen shows and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {

    @Test
    fun start() {
        val server = FamilyServerStub.start()
        System.setProperty("family.server", server.url)
        try {
            val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
            // The first fetches (chat badge, push token) come back on worker threads. The looper
            // clock does not move, so the screen is shown as it is before any timer runs.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("Family Safety started against the stand-in server at ${server.url}")
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                println("Opened on top: ${it.component?.shortClassName}")
            }
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved as ${png.absolutePath}")
        } finally {
            System.clearProperty("family.server")
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
