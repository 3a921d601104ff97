/*
 * Checks ProfileRepository and the AI quota and usage data sources against a DataGraph after the
 * user has had content processed. The first test creates one text note and waits for READY, so
 * usage, events and studio counts have something to report. It then reads metrics, pages events
 * and flips studio auto-processing. A second test serves one fixed JSON reply from a local
 * HttpServer to check that a JSON null becomes a Kotlin null. A third test stores the auto-resume,
 * app language and timezone preferences.
 */
package ai.zalberia.app.feature.profile

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.locale.AppLanguage
import ai.zalberia.app.core.network.AiQuotaRemoteDataSource
import ai.zalberia.app.core.network.AiUsageV2RemoteDataSource
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.feature.profile.domain.ProfileRepository
import ai.zalberia.app.testing.DataGraph
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile's data end to end: usage, studio and preferences from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileDataTest {
    private val graph = DataGraph()
    private val profile: ProfileRepository = graph.profileRepository
    private val user = graph.userId

    @After
    fun close() = graph.close()

    @Test
    fun usageAndStudioReflectWhatTheUserHadProcessed() = runBlocking {
        val id = graph.recentRepository.createTextContent(user, "Summarise the quarterly numbers for the board on Monday")
        // Refreshes inside the retried block so each attempt reads the latest processing stage.
        graph.eventually {
            graph.recentRepository.refresh(user)
            graph.database.contentDao().getById(user, id)?.takeIf { it.processingStage == "READY" }
        }

        assertTrue(profile.fetchUsageDashboardV2().fiveHour.usedPercent > 0)
        val month = profile.fetchUsageMetricsV2("30d")
        // The 30d range returns exactly 30 points, and their units add up to totalUnits.
        assertEquals(30, month.points.size)
        assertTrue(month.totalUnits > 0)
        assertEquals(month.totalUnits, month.points.sumOf { it.units })
        // Without an argument the metrics come back for the 7d range.
        assertEquals("7d", profile.fetchUsageMetricsV2().range)

        val firstEvent = profile.fetchUsageEventsV2(limit = 1)
        // The first page's cursor fetches the next event, which must be no newer than the first,
        // so events come newest first.
        val nextEvent = profile.fetchUsageEventsV2(limit = 1, cursor = firstEvent.nextCursor!!).events.single()
        assertTrue(nextEvent.createdAtEpochMs <= firstEvent.events.single().createdAtEpochMs)
        val quota = AiQuotaRemoteDataSource(AppEnvironment.apiBaseUrl, graph.tokenProvider) // as AppGraph builds it
        // The quota's usedTokens must equal the sum of tokensUsed across the usage log.
        assertEquals(quota.fetchQuota().usedTokens, quota.fetchUsage().logs.sumOf { it.tokensUsed })

        val overview = profile.fetchStudioOverview()
        // One processed note makes one handled task.
        assertEquals(1, overview.taskSummary.handledCount)
        assertTrue(overview.settings.autoProcessingEnabled)
        // The update returns the new settings, and a fresh fetch confirms the server kept them.
        assertFalse(profile.updateStudioAutoProcessing(false).settings.autoProcessingEnabled)
        assertFalse(profile.fetchStudioOverview().settings.autoProcessingEnabled)
    }

    @Test
    fun aJsonNullFromTheServerReadsAsNoValueNotAsTheTextNull() = runBlocking {
        // Port 0 lets the system pick a free port, read back later from server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/api/v2/ai-usage/events") { exchange ->
            val body = """{"success":true,"data":{"events":[{"id":"e1","provider":null}],"nextCursor":null}}""".toByteArray()
            // The declared length must match the bytes written to the body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // A fresh data source pointed at the local server, reusing the graph's token provider.
            val lastPage = AiUsageV2RemoteDataSource("http://localhost:${server.address.port}", graph.tokenProvider).fetchEvents()
            assertNull(lastPage.nextCursor)
            assertNull(lastPage.events.single().provider)
        } finally {
            // Runs even when an assertion fails; 0 stops the server without waiting.
            server.stop(0)
        }
    }

    @Test
    fun autoResumeAndLanguagePreferencesAreStored() = runBlocking {
        // Auto-resume starts on; the update returns the stored value and a refetch confirms it.
        assertTrue(profile.fetchProfilePreference().autoResumeProcessing)
        assertFalse(profile.updateAutoResumeProcessing(false).autoResumeProcessing)
        assertFalse(profile.fetchProfilePreference().autoResumeProcessing)

        // Built directly on the context's preferences data store, as the app reads it.
        val preferences = UserPreferencesRepository(graph.context.userPreferencesDataStore)
        preferences.setAppLanguage(AppLanguage.JA)
        assertEquals(AppLanguage.JA, preferences.appLanguage.first())
        // Sends the timezone with JA's summary language code; the monthly snapshot reports the
        // timezone back.
        profile.updateLanguagePreference("Asia/Tokyo", AppLanguage.JA.summaryLanguageCode)
        assertEquals("Asia/Tokyo", profile.fetchAudioUsageMonthlySnapshot().timezone)
    }
}
