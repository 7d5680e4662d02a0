package com.quaronia.penumpang

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File

/**
 * The app's start here (README: `mvn -q test -Dtest=Start`): the backend stand-in is started and the
 * app pointed at it, MainActivity is launched under Robolectric and the texts on its first screen are
 * printed. With `-Drobolectric.graphicsMode=NATIVE` (where Robolectric's native graphics loads) the
 * screen is also drawn to target/layar-awal.png. Not one of the tests (surefire's default includes
 * leave it out).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @get:Rule(order = 0) val be = BackendRule(nama = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun teks(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) + n.children.flatMap { teks(it) }

    @Test
    fun start() {
        rule.waitForIdle()
        println("backend stand-in: ${be.backend.url}")
        println("layar: " + teks(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        val view = rule.activity.window.decorView
        val img = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(img)) }
        val out = File("target/layar-awal.png")
        out.outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
