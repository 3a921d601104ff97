package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.ui.theme.ZalberiaTheme
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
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
class RecentScreenTest {
    /**
     * Hosts a bare ComponentActivity, so show() supplies the theme and the route itself rather
     * than launching the app's own activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val email = "recent-${UUID.randomUUID()}@example.com"
    private lateinit var userId: String

    @Before
    fun signInAndShow() {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        AppGraph.init(app)
        Clerk.initialize(app, AppEnvironment.clerkPublishableKey)
        runBlocking {
            Clerk.auth.signInWithPassword {
                identifier = email
                password = "secret"
            }
        }
        // This id keys the local rows, the coordinators and the bearer tokens the helpers mint.
        // The !! fails setup if sign-in left no current user.
        userId = Clerk.userFlow.value!!.id
        // The sync coordinator gets the user before the socket coordinator starts for the same id.
        AppGraph.contentSyncCoordinator.setActiveUser(userId)
        AppGraph.contentSocketCoordinator.start(userId)
    }

    @After
    fun signOut() {
        // The reverse of setup: the socket stops, the sync is detached with a null user, and only
        // then does the sign-in SDK sign out.
        AppGraph.contentSocketCoordinator.stop()
        AppGraph.contentSyncCoordinator.setActiveUser(null)
        runBlocking { Clerk.auth.signOut() }
    }

    private fun show() = compose.setContent { ZalberiaTheme { RecentRoute() } }

    /**
     * Polls the semantics tree for up to 20 s. With substring false, a node's whole text must
     * match, as with "Today" or "Completed".
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }

    private fun waitForNoText(text: String) =
        compose.waitUntil(20_000) {
            // Always a substring match, so a short phrase such as "Buy tomatoes" stands for the
            // whole note text.
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
        }

    /** The server's content changes for this user, oldest first. */
    private fun serverChanges() =
        (URL("${BackendStandIn.baseUrl}/api/sync/content/changes").openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer ${BackendStandIn.tokenFor(userId)}")
            // Unwraps data.changes from the response's JSON envelope.
            JSONObject(inputStream.bufferedReader().readText()).getJSONObject("data").getJSONArray("changes")
        }

    /** A note written elsewhere (another phone of the same user), straight to the backend. */
    private fun serverNote(text: String, createdAt: Instant, source: String = "MOBILE_APP") {
        // Each call uses a fresh clientContentId, so seeding the same text twice makes two notes.
        // createdAt is sent as an ISO-8601 instant, and it decides which day group the feed puts
        // the note under.
        val body = JSONObject()
            .put("clientContentId", UUID.randomUUID().toString())
            .put("contentType", "TEXT")
            .put("source", source)
            .put("rawTextContent", text)
            .put("createdAt", createdAt.toString())
        val connection = URL("${BackendStandIn.baseUrl}/api/sync/content").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // doOutput must be set before outputStream is opened, or the connection refuses to send a
        // body.
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${BackendStandIn.tokenFor(userId)}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode completes the request. Any status outside 2xx fails the test at
        // seeding rather than later, as a missing note.
        check(connection.responseCode in 200..299) { "seed failed: ${connection.responseCode}" }
    }

    // Tall enough for all three sections (a size qualifier freezes a dialog's text field, so only here).
    @Test
    @Config(qualifiers = "h1200dp")
    fun feedGroupsSyncedContentsByDayAndSearchAndSourceNarrowThem() {
        // One note per section: now for Today, one day back for Yesterday, and five days back for
        // Earlier. The last has a different source, so the source filter can single it out.
        val now = Instant.now()
        serverNote("Buy tomatoes for the soup", now)
        serverNote("Call the plumber about the sink", now.minus(1, ChronoUnit.DAYS))
        serverNote("Old idea about a garden shed", now.minus(5, ChronoUnit.DAYS), source = "ZALBERIA_DEVICE")
        show()

        // Waits for the Earlier note to show before checking the three headers.
        waitForText("Old idea about", substring = true)
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Yesterday").assertExists()
        compose.onNodeWithText("Earlier").assertExists()

        // The field is found by its placeholder. Afterwards its text is "plumber", which is how
        // the clearance step finds it again.
        compose.onNodeWithText("Search your content").performTextInput("plumber")
        waitForNoText("Buy tomatoes")
        compose.onNodeWithText("Call the plumber", substring = true).assertExists()
        // Only yesterday's note matches, so the Today header disappears along with its notes.
        compose.onNodeWithText("Today").assertDoesNotExist()

        compose.onNodeWithText("plumber").performTextClearance()
        // The search is cleared first, then the device source chip narrows the feed so that only
        // the five-day-old note remains.
        compose.onNodeWithText("Zalberia Device").performClick()
        waitForNoText("Call the plumber")
        compose.onNodeWithText("Old idea about", substring = true).assertExists()
    }

    @Test
    fun textNoteTypedInTheDialogAppearsUnderTodayAndReachesReady() {
        show()
        // Goes through the add menu and the text-note dialog, so the note is created by the app
        // itself rather than seeded on the server.
        compose.onNodeWithContentDescription("Add content").performClick()
        compose.onNodeWithText("Text note").performClick()
        compose.onNodeWithText("Type or paste content").performTextInput("Pick up the bike from the repair shop")
        compose.onNodeWithText("Save").performClick()

        waitForText("Pick up the bike", substring = true)
        compose.onNodeWithText("Today").assertExists()
        waitForText("Completed")
    }

    @Test
    fun deletingFromTheCardAfterConfirmingRemovesTheNoteHereAndOnTheServer() {
        serverNote("Draft of the club newsletter", Instant.now())
        show()
        // "Completed" shows the seeded note has synced and been processed before the card is
        // swiped.
        waitForText("Completed")

        // The swipe reveals a Delete action, and clicking it only opens the confirmation dialog.
        compose.onNodeWithText("Draft of the club", substring = true).performTouchInput { swipeLeft() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete note?").assertExists()
        // Two nodes now read "Delete". The ancestor matcher picks the dialog's button over the
        // card's action.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()

        waitForNoText("Draft of the club")
        // The server's change log shows the app sent a deletion and did not only hide the card.
        assertEquals("DELETE", serverChanges().getJSONObject(0).getString("type"))
    }

    @Test
    fun failedUploadIsRetriedFromTheCard() {
        serverNote("Synced before the trip", Instant.now())
        show()
        waitForText("Completed")
        // Lets pending UI work finish before the background thread signs out.
        compose.waitForIdle()
        // Signed out for a moment, so the upload of a note written meanwhile fails. This runs off
        // the main thread while the main thread waits: the screen sees the same user throughout.
        var id = ""
        // join keeps the test thread blocked until the row is marked failed and the user is signed
        // back in, so the retry below runs signed in. The inner id shadows the outer var, and the
        // block's last value, the local content id, is what gets assigned.
        thread {
            id = runBlocking {
                Clerk.auth.signOut()
                val id = AppGraph.recentRepository.createTextContent(userId, "Written on the train without signal")
                // Polls the local row every 50 ms with no time limit, so the test hangs here if
                // the upload never fails.
                while (AppGraph.database.contentDao().getById(userId, id)?.syncStatus != "SYNC_FAILED") delay(50)
                Clerk.auth.signInWithPassword { identifier = email; password = "secret" }
                id
            }
        }.join()
        // The failure text can only appear once the main thread runs again after join.
        waitForText("Upload failed. Swipe to retry.")

        compose.onNodeWithText("Written on the train", substring = true).performTouchInput { swipeLeft() }
        compose.onNodeWithText("Upload again").performClick()

        // The failure line disappearing is not enough on its own: the local row must also read
        // SYNCED.
        waitForNoText("Upload failed")
        assertEquals("SYNCED", runBlocking { AppGraph.database.contentDao().getById(userId, id)!!.syncStatus })
    }
}
