/*
 * Scripted run of the keyboard: it taps the keys named in the "keys" system property, prints the
 * field text and key labels after each tap, then renders the view to target/keyboard.png.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start: mvn -q test -Dtest=KeyboardRun -Dkeys="b o n space shift j o u r"
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardRun {
    @Test
    fun run() {
        val host = KeyboardHost().start()
        println("start: \"${host.text}\" [${host.labels}]")
        // Filtering empty items means a missing property taps nothing and repeated spaces are
        // skipped.
        for (item in System.getProperty("keys", "").split(" ").filter { it.isNotEmpty() }) {
            host.tap(item)
            println("$item: \"${host.text}\" [${host.labels}]")
        }
        val view = host.service.mInputView
        // NATIVE graphics mode lets this draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
