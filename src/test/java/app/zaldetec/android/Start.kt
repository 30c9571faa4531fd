/*
 * Renders MainActivity's whole window into a bitmap the size of its laid-out decor view and saves
 * it as a PNG, relying on AppTest for the services.
 */
package app.zaldetec.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host here, Robolectric: with the stand-ins of stubs/ running (AppTest starts
 * them), it launches MainActivity, draws the screen it shows to target/screens/start.png and prints
 * its texts. Not a test: the README runs it on its own.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {

  @Test fun start() {
    println("ZaldeTec server stand-in at ${server.address}; Health Connect and Play Billing stand-ins installed")
    val activity = launch(MainActivity::class.java).get()
    val screen = activity.window.decorView
    // NATIVE graphics mode is what makes draw() fill real pixels; Robolectric's legacy mode only
    // records the calls.
    val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(picture))
    val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
    // PNG is lossless, so the quality of 100 is ignored.
    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: ${file.absolutePath}")
    activity.texts().forEach { println("  $it") }
  }
}
