/*
 * Robolectric takes the activity through create, start, resume and visible before anything is
 * read. NATIVE graphics mode makes drawing onto the bitmap produce real pixels. The decor view is
 * measured and laid out by hand at a fixed size, so the picture does not depend on the emulated
 * display. The screen system property replaces the output path.
 */
package com.alrerio.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: opens an activity (MainActivity unless -Dactivity names another) as Android
 * would, prints the texts its screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // A missing or blank activity property falls back to MainActivity.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: MainActivity::class.java.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().visible().get()
        // Runs queued main-looper work, so views posted during start-up exist before their texts
        // are read.
        idle()
        val texts = activity.views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.filter { it.isNotBlank() }
        println("== $name shows:")
        texts.forEach { println("  $it") }
        val root = activity.window.decorView
        val width = 1080
        val height = 2160
        // EXACTLY specs force the window to 1080 by 2160 pixels, whatever its own layout would ask
        // for.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.absolutePath}")
        // Fails the run when no shown TextView held any non-blank text.
        assertTrue(texts.isNotEmpty())
    }
}
