/*
 * Drives the launched app through Compose UI checks under Robolectric, with native graphics and a
 * phone configuration. The paths covered are onboarding, password and email-code sign-in, OAuth
 * sign-in, sign-out, the tabs and a stored theme. Each test first prepares state by writing to the
 * UserPreferencesRepository and by signing in or out through Clerk. AppHost then launches
 * MainActivity, and the test waits for visible text. Email codes are read back from the "Clerk"
 * log tag, and coordinator fields are read by reflection to see per-user work start and stop. A
 * random email per test instance keeps accounts and logged codes apart.
 */
package ai.zalberia.app

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.testing.AppHost
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.ui.theme.AppTheme
import ai.zalberia.app.viewmodel.RootUiState
import ai.zalberia.app.viewmodel.RootViewModel
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The start (jobs 1–7): the app launched by its host with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
class StartTest {
    /**
     * Outer rule (order 0): an empty compose rule launches no activity of its own; it finds
     * whatever composition AppHost's launch creates.
     */
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    /**
     * Inner rule, applied once the compose rule is in place; its launch() starts the activity that
     * each test then inspects.
     */
    @get:Rule(order = 1)
    val host = AppHost()

    /**
     * An eight-character random suffix gives each test instance its own account, so sign-ins and
     * logged codes from other tests never match this email.
     */
    private val email = "user-${UUID.randomUUID().toString().take(8)}@example.com"
    /**
     * Uses the same preferences DataStore as the app, so values written here before launch are
     * what the app reads at start.
     */
    private val prefs = UserPreferencesRepository(ApplicationProvider.getApplicationContext<ZalberiaApp>().userPreferencesDataStore)

    /**
     * Fails the test unless at least one semantics node carries the text within 10 000 ms.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches only a node that has both the label and a click action, so the tab is chosen over
     * other text with the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Takes the latest "Clerk" log line mentioning this email and keeps its last six characters as
     * the code; last throws if no such line exists.
     */
    private fun loggedCode() = ShadowLog.getLogsForTag("Clerk").last { email in it.msg }.msg.takeLast(6)

    /** Main is reached: its bottom bar shows the three tabs. */
    private fun waitForMain() = listOf("Home", "Organize", "Profile").forEach(::waitFor)

    /** A returning user: onboarding done, signed in through the SDK before the app starts. */
    private fun signedInReturningUser(): String = runBlocking {
        // Set before launch so the app opens on sign-in, not on onboarding.
        prefs.setOnboardingCompleted(true)
        Clerk.auth.signInWithPassword { identifier = email; password = "pw" }
        // !! fails the test if the SDK holds no user after the sign-in.
        Clerk.userFlow.value!!.id
    }

    @Test
    fun firstStartShowsOnboardingAndSignInLeadsToAuth() {
        // No preferences are written, so this start shows onboarding.
        host.launch()
        waitFor("Focus")
        compose.onNodeWithText("Backed on Kickstarter").assertExists()
        // Two left swipes page through onboarding, passing "Flow", to the page with "Bind device".
        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor("Flow")
        compose.onRoot().performTouchInput { swipeLeft() }
        click("Bind device")
        waitFor("Set up device")
        // Back from device setup must return to the last onboarding page.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Bind device")
        click("Sign in")
        waitFor("Welcome back")
        // Stored, so the next start opens on sign-in.
        compose.waitUntil(10_000) { runBlocking { prefs.onboardingCompleted.first() } }
    }

    @Test
    fun passwordSignInReachesMainWithTheUsersSyncedContents() {
        // Signing in creates the account and yields its id; signing out right after makes the app
        // start on the sign-in screen.
        val userId = signedInReturningUser()
        runBlocking { Clerk.auth.signOut() }
        // Seeded on the server under that user id, so it can only reach the phone through sync
        // after sign-in.
        seedTextContent(userId, "Harbour notes")
        host.launch()
        waitFor("Welcome back")
        compose.onNodeWithText("Email").performTextInput(email)
        // With only the email typed, Sign in stays disabled until a password is entered.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("secret")
        click("Sign in")
        waitForMain()
        waitFor("Harbour notes")
        // Home's cards open the content's detail.
        click("Harbour notes")
        waitFor("Tags")
    }

    @Test
    fun emailCodeSignInShowsAWrongCodeStartsOverResendsAndSignsIn() {
        runBlocking { prefs.setOnboardingCompleted(true) }
        host.launch()
        waitFor("Use an email code instead")
        click("Use an email code instead")
        compose.onNodeWithText("Email").performTextInput(email)
        click("Send code")
        waitFor("We sent a code to $email")
        // Picks a code sure to differ from the logged one: 111111 if the real code is 000000,
        // otherwise 000000.
        val wrong = if (loggedCode() == "000000") "111111" else "000000"
        compose.onNodeWithText("Verification code").performTextInput(wrong)
        click("Verify and sign in")
        waitFor("The code is incorrect.")
        click("Start over")
        waitFor("Password")
        // The email is not typed again, so the form must keep it across Start over.
        click("Use an email code instead")
        click("Send code")
        waitFor("Resend code")
        val first = loggedCode()
        click("Resend code")
        // Three log lines for this email means the first send, the send after Start over and the
        // resend have all been logged.
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("Clerk").count { email in it.msg } == 3 }
        // The resent code differs from the code sent before it.
        assertNotEquals(first, loggedCode())
        compose.onNodeWithText("Verification code").performTextInput(loggedCode())
        click("Verify and sign in")
        waitForMain()
    }

    @Test
    fun oauthSignInWithLetteredLogosReachesMain() {
        runBlocking { prefs.setOnboardingCompleted(true) }
        host.launch()
        waitFor("Continue with Google")
        // The stand-in serves no logos, so each button shows its provider's letter.
        compose.onNodeWithText("A").assertExists()
        compose.onNodeWithText("G").assertExists()
        click("Continue with Google")
        waitForMain()
        // Clerk holds a signed-in user once the OAuth path reaches Main.
        assertNotNull(Clerk.userFlow.value)
    }

    @Test
    fun signOutReturnsToAuthAndStopsThePerUserWork() {
        signedInReturningUser()
        // Marked activated so the test can watch sign-out clear it.
        runBlocking { prefs.setDeviceActivated(true) }
        host.launch()
        waitForMain()
        // The socket is opened after Main shows, so it is waited for; the two sync coordinators
        // are checked once it exists.
        compose.waitUntil(10_000) { field(AppGraph.contentSocketCoordinator, "socket") != null }
        assertNotNull(field(AppGraph.contentSyncCoordinator, "activeUserId"))
        // The device file coordinator keeps its active user in a StateFlow, so the current value
        // is read.
        assertNotNull((field(AppGraph.deviceFileSyncCoordinator, "activeUserId") as StateFlow<*>).value)
        tab("Profile")
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // The first Sign out is the Profile entry, scrolled into view; this one is the confirming
        // button, told apart by its dialog ancestor.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Welcome back")
        // After sign-out, neither coordinator holds a user id and there is no socket.
        assertNull(field(AppGraph.contentSyncCoordinator, "activeUserId"))
        assertNull(field(AppGraph.contentSocketCoordinator, "socket"))
        assertNull((field(AppGraph.deviceFileSyncCoordinator, "activeUserId") as StateFlow<*>).value)
        // Signing out also forgets that a device was activated.
        compose.waitUntil(10_000) { !runBlocking { prefs.deviceActivated.first() } }
    }

    @Test
    fun eachTabOpensFromMain() {
        signedInReturningUser()
        val scenario = host.launch()
        waitForMain()
        waitFor("No device")
        tab("Organize")
        waitFor("No folders yet")
        tab("Profile")
        // Profile shows the signed-in user's email.
        waitFor(email)
        click("Devices")
        waitFor("My devices")
        // A device bound from here marks the install activated; the open screen stays.
        runBlocking { prefs.setDeviceActivated(true) }
        // Waits until RootViewModel has picked up the preference change.
        compose.waitUntil(10_000) { rootState(scenario).deviceActivated }
        // Once the UI settles, the Devices screen must still be shown, not replaced.
        compose.waitForIdle()
        compose.onNodeWithText("My devices").assertExists()
    }

    @Test
    fun storedThemeAppliesAtStart() {
        signedInReturningUser()
        runBlocking { prefs.setAppTheme(AppTheme.DARK) }
        host.launch()
        waitForMain()
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        // Samples every eighth pixel in both directions and maps each to (r + g + b) / 765, so
        // black is 0 and white is 1; a pixel of (18, 18, 18) gives 54 / 765 ≈ 0.07.
        val luminance = (0 until image.height step 8).flatMap { y -> (0 until image.width step 8).map { x -> image.getPixel(x, y) } }
            .map { (android.graphics.Color.red(it) + android.graphics.Color.green(it) + android.graphics.Color.blue(it)) / 765.0 }
            .average()
        // A mean below 0.3 counts as dark; on failure the message shows the measured value.
        assertTrue("mean luminance $luminance", luminance < 0.3)
    }

    private fun rootState(scenario: ActivityScenario<MainActivity>): RootUiState {
        var state: RootUiState? = null
        // onActivity runs the block on the main thread against the live activity, and the provider
        // returns the RootViewModel the screen already uses; the current state is copied out.
        scenario.onActivity { state = ViewModelProvider(it)[RootViewModel::class.java].uiState.value }
        return state!!
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * and throws if the name is absent.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The user's text note, already on the server before this device signs in. */
    private fun seedTextContent(userId: String, title: String) {
        val conn = URL("${BackendStandIn.baseUrl}/api/sync/content").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // BackendStandIn.tokenFor gives a bearer token for the user id, so the content is stored
        // under that user.
        conn.setRequestProperty("Authorization", "Bearer ${BackendStandIn.tokenFor(userId)}")
        conn.setRequestProperty("Content-Type", "application/json")
        val now = java.time.Instant.now().toString()
        conn.outputStream.use {
            // A random clientContentId makes every seed a new item; createdAt and updatedAt share
            // one ISO-8601 instant.
            it.write("""{"clientContentId":"${UUID.randomUUID()}","source":"MOBILE_APP","contentType":"TEXT","createdAt":"$now","updatedAt":"$now","title":"$title","rawTextContent":"Boats at dawn.","tags":[]}""".toByteArray())
        }
        // Integer division maps any 2xx status to 2 (201 / 100 = 2); any other status fails the
        // test.
        assertEquals(2, conn.responseCode / 100)
    }
}
