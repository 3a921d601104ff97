/*
 * Shows ProfileRoute inside ZalberiaTheme, with the theme read from stored preferences, on a
 * signed-in AppGraph. Each section is checked against both the screen and the server. Tests that
 * need usage first create a note and wait for it through awaitReady. They then build the expected
 * text with AppFormatters, so the check follows the app's own formatting. The composition copies
 * the current background colour into a field, which lets the theme test see a repaint. signOut
 * runs after each test, including tests that already signed out.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.core.locale.AppLanguage
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.testing.SignedInApp
import ai.zalberia.app.testing.await
import ai.zalberia.app.testing.eventually
import ai.zalberia.app.ui.theme.AppTheme
import ai.zalberia.app.ui.theme.ZalberiaTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dradalin.api.Clerk
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProfileRoute as the Profile tab hosts it (inside the app's theme), on AppGraph against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = SignedInApp()
    private val profile = AppGraph.profileRepository
    private val preferences = UserPreferencesRepository(app.context.userPreferencesDataStore)
    /**
     * Set from inside the composition whenever the theme block recomposes; Unspecified until
     * show() runs.
     */
    private var background = Color.Unspecified

    @After
    fun signOut() = app.signOut()

    private fun show() = rule.setContent {
        // As MainActivity hosts the tabs: the stored theme drives ZalberiaTheme.
        val theme by remember { preferences.appTheme }.collectAsStateWithLifecycle(AppTheme.SYSTEM)
        ZalberiaTheme(theme) {
            background = MaterialTheme.colorScheme.background
            ProfileRoute(onRequireAuth = {}, onOpenDevices = {})
        }
    }

    @Test
    fun mainShowsTheUserAndTheUsageTheStandInCounted() {
        app.awaitReady(app.note("Summarise the quarterly numbers"))
        // The expected percentage comes from the server before the screen is shown.
        val used = runBlocking { profile.fetchUsageDashboardV2() }.fiveHour.usedPercent
        assertTrue(used > 0)
        show()
        rule.await(app.email)
        // Formatted as the screen formats percentages, so locale differences do not break the
        // match.
        rule.await(AppFormatters.percent(app.context, used))
    }

    @Test
    fun quotaDetailSwitchesRangeAndSavesAutoResumeRollingBackWhenRefused() {
        app.awaitReady(app.note("Summarise the quarterly numbers"))
        val month = runBlocking { profile.fetchUsageMetricsV2("30d") }.points
        show()
        rule.await("Review usage")
        rule.onNodeWithText("Review usage").performScrollTo().performClick()
        rule.await("Total AI units")
        rule.onNodeWithText("30d").performScrollTo().performClick()
        // Waits for the first 30-day point's date, formatted with shortDateLabel, as the sign that
        // the range switched.
        rule.await(AppFormatters.shortDateLabel(app.context, month.first().date))

        // The single-node lookup means this screen holds one toggle, the auto-resume switch, which
        // starts on.
        rule.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()
        // Waits for the saving text to go, so the server read below sees the saved value.
        rule.await("Saving preference…", present = false)
        assertFalse(runBlocking { profile.fetchProfilePreference() }.autoResumeProcessing)
        // Signed out, the stand-in refuses the save: the switch goes back.
        app.signOut()
        // assertIsEnabled confirms the first save finished before the refused one is tried.
        rule.onNode(isToggleable()).assertIsEnabled().performClick()
        rule.await("Saving preference…", present = false)
        // The refused save puts the switch back off, as it was before the click.
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun studioTogglesAutoProcessingAndRetriesAFailedTask() {
        // Longer than the monthly audio allowance: the stand-in's task fails on quota, retryable.
        val audio = File(app.context.cacheDir, "long.m4a").apply { writeBytes(ByteArray(64)) }
        // The duration argument carries the length; the 64 bytes written are not what exceeds the
        // allowance.
        runBlocking { AppGraph.recentRepository.createRecordedAudioContent(app.user, audio, 4000.0) }
        // Reads the single attention task's attempt count, which stays null until the failed task
        // shows up.
        val attempts = { runBlocking { profile.fetchStudioOverview() }.taskSummary.attentionTasks.singleOrNull()?.failure?.attempts }
        // Polls every 100 ms, with no timeout, until the failure is recorded.
        runBlocking { while (attempts() == null) delay(100) }
        show()
        rule.await("Studio")
        rule.onNodeWithText("Studio").performScrollTo().performClick()
        rule.await("Needs attention")
        rule.onNodeWithText("Studio on the web").performScrollTo().assertExists()

        // On the Studio screen the one toggle is auto-processing, which starts on.
        rule.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()
        rule.await("Saving…", present = false)
        assertFalse(runBlocking { profile.fetchStudioOverview() }.settings.autoProcessingEnabled)
        // [0] takes the first node when several show Retry.
        rule.onAllNodesWithText("Retry")[0].performScrollTo().performClick()
        // Waits until the server reports a second attempt for the task.
        rule.eventually { attempts() == 2 }
    }

    @Test
    fun themeChoiceIsStoredAndRepaints() {
        show()
        // Lets the composition run so background holds the default theme's colour before the
        // change.
        rule.waitForIdle()
        val light = background
        rule.onNodeWithText("Theme").performScrollTo().performClick()
        rule.onNodeWithText("Dark").performClick()
        // A different background is the sign that the stored theme reached ZalberiaTheme.
        rule.eventually { background != light }
        assertEquals(AppTheme.DARK, runBlocking { preferences.appTheme.first() })
    }

    @Test
    fun languageChoiceIsStoredAndSentToTheServer() {
        // Saves the default zone so the finally block can restore it for later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            show()
            rule.onNodeWithText("Language").performScrollTo().performClick()
            rule.onNodeWithText("日本語").performClick()
            // Choosing a language also sends the default timezone, which the server reports back.
            rule.eventually { runBlocking { profile.fetchAudioUsageMonthlySnapshot() }.timezone == "Asia/Tokyo" }
            assertEquals(AppLanguage.JA, runBlocking { preferences.appLanguage.first() })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun signOutAfterConfirmationClearsTheUser() {
        show()
        rule.await(app.email)
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Sign out?").assertExists()
        // With the dialog open, two nodes show Sign out; onLast clicks the last one, the
        // confirmation.
        rule.onAllNodesWithText("Sign out").onLast().performClick()
        rule.await("Guest")
        // No user is left in Clerk's user flow after signing out.
        assertNull(Clerk.userFlow.value)
    }

    @Test
    fun usageEventsPageToTheEndAndTheV1QuotaAndLogAreServed() = runBlocking {
        app.awaitReady(app.note("Summarise the quarterly numbers"))
        app.awaitReady(app.note("Book the ferry to the island"))
        // One large page serves as the reference list of all event ids.
        val all = profile.fetchUsageEventsV2(limit = 100).events.map { it.id }
        val paged = mutableListOf<String>()
        var cursor: String? = null
        // do-while sends a null cursor first and stops once nextCursor comes back null.
        do {
            val page = profile.fetchUsageEventsV2(limit = 3, cursor = cursor)
            paged += page.events.map { it.id }
            cursor = page.nextCursor
        } while (cursor != null)
        // Paging three at a time must give the same ids in the same order as the single large
        // page.
        assertEquals(all, paged)

        assertTrue(AppGraph.aiQuotaRemote.fetchQuota().usedTokens > 0)
        // With offset 1 and limit 2 the log holds two entries, while its total counts every event.
        val log = AppGraph.aiQuotaRemote.fetchUsage(limit = 2, offset = 1)
        assertEquals(all.size, log.pagination.total)
        assertEquals(2, log.logs.size)
    }
}
