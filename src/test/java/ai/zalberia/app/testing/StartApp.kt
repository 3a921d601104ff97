package ai.zalberia.app.testing

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B -o test -Dtest=StartApp -Dstart.screenshot=target/start.png`
 * starts the stand-ins, launches the app and saves the first screen it reaches as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
class StartApp {
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = AppHost()

    @Test
    fun start() {
        host.launch()
        // The root shows a spinner until the sign-in SDK and the stored flags are in; then a screen with text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val file = File(System.getProperty("start.screenshot", "target/start.png"))
        host.screenshot(file)
        println("Start screen saved to ${file.absolutePath}")
    }
}
