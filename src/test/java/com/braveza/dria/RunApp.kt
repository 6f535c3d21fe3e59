/*
 * Builds and fully sets up `MainActivity` through Robolectric with native graphics. It then gives
 * the looper and background work time to settle and draws the window's decor view into a bitmap
 * the size of its layout. The bitmap is written as a PNG, and the activity is torn down with a
 * final idle so pending work runs before exit.
 */
package com.braveza.dria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (the test run excludes it): the README's start command runs it to start the app as
 * its host does here, MainActivity under Robolectric, and to save its first screen to
 * target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets the stored profile load and the first screen settle.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        val view = controller.get().window.decorView
        // The bitmap takes the decor view's laid-out size, so the image matches the rendered
        // window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Pausing, stopping and destroying, then idling the looper, lets queued callbacks finish
        // before the runner ends.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
