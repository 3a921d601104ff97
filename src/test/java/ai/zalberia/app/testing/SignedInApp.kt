package ai.zalberia.app.testing

import ai.zalberia.app.core.AppGraph
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The app's own AppGraph pointed at the backend stand-in, with a freshly signed-in user (a new
 * account on the stand-in), as the tabs see it once RootApp has signed in.
 */
class SignedInApp {
    val context: Application = ApplicationProvider.getApplicationContext()
    val email = "u-${UUID.randomUUID()}@example.com"
    val user: String

    init {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        AppGraph.init(context)
        Clerk.initialize(context, "")
        runBlocking { Clerk.auth.signInWithPassword { identifier = email; password = "pw" } }
        user = Clerk.userFlow.value!!.id
    }

    fun signOut() = runBlocking { Clerk.auth.signOut() }

    /** A text note, uploaded by the sync and back with its server id. */
    fun note(text: String): String = runBlocking {
        val id = AppGraph.recentRepository.createTextContent(user, text)
        while (AppGraph.database.contentDao().getById(user, id)?.serverContentId == null) delay(100)
        id
    }

    fun sync() = runBlocking { AppGraph.recentRepository.refresh(user) }

    /** Syncs until the content is processed on the stand-in (usage is counted by then). */
    fun awaitReady(id: String) = runBlocking {
        while (AppGraph.database.contentDao().getById(user, id)?.processingStage != "READY") {
            delay(100)
            sync()
        }
    }
}

/** Waits until a node with [text] in it is shown (or, with present = false, gone). */
fun ComposeContentTestRule.await(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

/** Waits until [probe] holds, letting the main thread run the app's work between tries. */
fun ComposeContentTestRule.eventually(probe: () -> Boolean) = waitUntil(10_000) { waitForIdle(); probe() }
