package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.ui.theme.ZalberiaTheme
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab's Recent screen hosted as the app hosts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class RecentScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var userId: String

    @Before
    fun signInAndShow() {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        AppGraph.init(app)
        Clerk.initialize(app, AppEnvironment.clerkPublishableKey)
        runBlocking {
            Clerk.auth.signInWithPassword {
                identifier = "recent-${UUID.randomUUID()}@example.com"
                password = "secret"
            }
        }
        userId = Clerk.userFlow.value!!.id
        AppGraph.contentSyncCoordinator.setActiveUser(userId)
        AppGraph.contentSocketCoordinator.start(userId)
    }

    @After
    fun signOut() {
        AppGraph.contentSocketCoordinator.stop()
        AppGraph.contentSyncCoordinator.setActiveUser(null)
        runBlocking { Clerk.auth.signOut() }
    }

    private fun show() = compose.setContent { ZalberiaTheme { RecentRoute() } }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }

    private fun waitForNoText(text: String) =
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
        }

    /** A note written elsewhere (another phone of the same user), straight to the backend. */
    private fun serverNote(text: String, createdAt: Instant, source: String = "MOBILE_APP") {
        val body = JSONObject()
            .put("clientContentId", UUID.randomUUID().toString())
            .put("contentType", "TEXT")
            .put("source", source)
            .put("rawTextContent", text)
            .put("createdAt", createdAt.toString())
        val connection = URL("${BackendStandIn.baseUrl}/api/sync/content").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${BackendStandIn.tokenFor(userId)}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        check(connection.responseCode in 200..299) { "seed failed: ${connection.responseCode}" }
    }

    @Test
    fun feedGroupsSyncedContentsByDayAndSearchAndSourceNarrowThem() {
        val now = Instant.now()
        serverNote("Buy tomatoes for the soup", now)
        serverNote("Call the plumber about the sink", now.minus(1, ChronoUnit.DAYS))
        serverNote("Old idea about a garden shed", now.minus(5, ChronoUnit.DAYS), source = "ZALBERIA_DEVICE")
        show()

        waitForText("Old idea about", substring = true)
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Yesterday").assertExists()
        compose.onNodeWithText("Earlier").assertExists()

        compose.onNodeWithText("Search your content").performTextInput("plumber")
        waitForNoText("Buy tomatoes")
        compose.onNodeWithText("Call the plumber", substring = true).assertExists()
        compose.onNodeWithText("Today").assertDoesNotExist()

        compose.onNodeWithText("plumber").performTextClearance()
        compose.onNodeWithText("Zalberia Device").performClick()
        waitForNoText("Call the plumber")
        compose.onNodeWithText("Old idea about", substring = true).assertExists()
    }
}
