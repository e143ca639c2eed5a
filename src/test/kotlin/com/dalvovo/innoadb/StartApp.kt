/*
 * Starts the app the way the user sees it. An optional shop address from the environment is saved
 * before launch. Once Compose is idle, every on-screen text is printed and the window is drawn
 * into a bitmap. Both steps run inside the scenario's use block, while the activity is still
 * alive.
 */
package com.dalvovo.innoadb

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command runs this (tools/start.sh): MainActivity in Robolectric, its host, as a
 * user starts it. It prints the first screen's texts (with the first-run tutorial over it) and saves the
 * screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // When INNO_SHOP_URL is set, it becomes the saved server base URL; commit() writes it
        // synchronously before MainActivity is launched.
        System.getenv("INNO_SHOP_URL")?.let {
            app.getSharedPreferences(ServerSettings.PREFS_NAME, 0).edit().putString(ServerSettings.KEY_BASE_URL, it).commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // A matcher that accepts every node, applied to the unmerged tree, also lists texts
            // that merging would fold into a parent; nodes without text add nothing.
            compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("SCREEN: $it") }
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                // With native graphics mode the decor view draws real pixels into this ARGB bitmap
                // of its own size; PNG ignores the quality value, and the file path is relative to
                // the working directory.
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
