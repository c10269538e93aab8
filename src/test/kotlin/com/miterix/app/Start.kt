/*
 * The README's start command (mvn -q test -Dtest=Start, optionally -Dtab=Tasks): launches the real
 * MainActivity under Robolectric, prints the texts on its screen and writes a screenshot PNG.
 * Not a test: surefire only runs it when asked for by name.
 */
package com.miterix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val tab = System.getProperty("tab", "Home")
        if (tab != "Home") rule.onNodeWithText(tab).performClick()
        rule.waitForIdle()
        println("== $tab: texts on the screen ==")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[icon] $it") }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/${tab.lowercase()}.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $out ==")
    }
}
