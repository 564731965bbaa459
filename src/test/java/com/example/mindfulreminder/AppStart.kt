/*
 * Starts MainActivity under Robolectric with native graphics and a fixed screen size. It prints
 * every text on the screen and saves a PNG snapshot of the window. It is run as a test only to get
 * that output, and it asserts nothing.
 */
package com.example.mindfulreminder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Der Start der App hier: öffnet MainActivity unter Robolectric, gibt die Texte des Bildschirms aus und
 * schreibt ein Bild davon nach target/main-screen.png. Kein Test; er läuft nur mit -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    /**
     * Empty rule because ActivityScenario launches the activity. The rule only gives access to its
     * compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // useUnmergedTree lists texts that sit inside merged clickable rows one by one. flatMap is
        // needed because each node's Text property is a list.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            val view = activity.window.decorView
            // Sized to the decor view and drawn through its Canvas. Real pixels come only because
            // of the NATIVE graphics mode.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value 100 has no effect. The path is relative to the
            // working directory of the test run.
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Bild: target/main-screen.png")
        }
    }
}
