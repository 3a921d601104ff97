/*
 * Exercises RecentRepository on a DataGraph from creation to deletion: text notes, audio files,
 * device recordings and the paged downstream sync. Rows are read from the local content DAO by
 * local id. Most checks wait with graph.eventually while upload, processing and sync finish in the
 * background. readyRow refreshes before each look, so a row's processingStage can reach READY. The
 * server's view is read back through syncRemote.fetchChanges and compared with the local row.
 */
package ai.zalberia.app.feature.recent

import ai.zalberia.app.core.network.model.SyncChange
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.feature.recent.domain.model.DownloadState
import ai.zalberia.app.testing.DataGraph
import com.dradalin.api.Clerk
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's contents end to end: RecentRepository, the sync, the socket and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecentDataTest {
    private val graph = DataGraph()
    private val repo = graph.recentRepository
    private val user = graph.userId

    @After
    fun close() = graph.close()

    /**
     * Null until the row exists, and again once it is deleted.
     */
    private suspend fun row(id: String) = graph.database.contentDao().getById(user, id)

    /**
     * Each attempt refreshes from the server before reading, and yields the row only once its
     * processingStage is READY.
     */
    private suspend fun readyRow(id: String) =
        graph.eventually { repo.refresh(user); row(id)?.takeIf { it.processingStage == "READY" } }

    @Test
    fun textNoteIsUploadedProcessedPolishedReprocessedLiveAndDeleted() = runBlocking {
        // The socket starts before any content, so the reprocessing events below can reach it.
        graph.contentSocketCoordinator.start(user)
        val id = repo.createTextContent(user, "  plan the harbour walk with maria on saturday morning. bring the old map  ")
        val serverId = graph.eventually { row(id)?.serverContentId }
        val ready = readyRow(id)
        // Reads changes from the start, with no checkpoint and up to 100 at a time, and picks the
        // single upsert for this server id.
        val server = graph.syncRemote.fetchChanges(null, null, 100).changes
            .filterIsInstance<SyncChange.Upsert>().single { it.contentId == serverId }.content
        assertNotNull(server.title)
        assertEquals(server.title, ready.title)
        // single() requires this note to be the only card under the MOBILE filter.
        assertEquals(ContentCardState.COMPLETED, repo.observeFeed(user, ContentSourceFilter.MOBILE).first().single().cardState)

        val polished = repo.polishContent(user, id)
        // The returned polished text is the same text stored on the row.
        assertEquals(polished, row(id)!!.polishedText)

        // The live updates of the reprocessing reach the row through the socket.
        val socketEvent = async(start = CoroutineStart.UNDISPATCHED) {
            graph.aiUsageRefreshCoordinator.events.first { it == "socket_content_enriched" }
        }
        repo.runProcessingAction(user, id, ContentProcessingAction.REPROCESS)
        // Fails the test if the socket event has not arrived within 15 seconds.
        withTimeout(15_000) { socketEvent.await() }
        // After reprocessing the row is READY again with the server's title.
        assertEquals(server.title, graph.eventually { row(id)?.takeIf { it.processingStage == "READY" } }.title)

        repo.deleteContent(user, id)
        // A sync already under way may bring the row back once; the server's deletion removes it.
        graph.eventually { repo.refresh(user); (row(id) == null).takeIf { it } }
        // The server's change list records the deletion for this server id.
        assertTrue(graph.syncRemote.fetchChanges(null, null, 100).changes.any { it is SyncChange.Delete && it.contentId == serverId })
    }

    @Test
    fun failedUploadIsRetriedAndAnEditIsUploaded() = runBlocking {
        // Signed out, the upload cannot succeed and the card must end up UPLOAD_FAILED.
        Clerk.auth.signOut()
        val id = repo.createTextContent(user, "Written while signed out")
        assertEquals(ContentCardState.UPLOAD_FAILED, graph.eventually {
            repo.observeFeed(user, ContentSourceFilter.ALL).first().singleOrNull()?.cardState?.takeIf { it == ContentCardState.UPLOAD_FAILED }
        })
        graph.signIn()
        // Once signed in again, the retried upload leaves the row SYNCED by the time it returns.
        repo.retryUpload(user, id)
        assertEquals("SYNCED", row(id)!!.syncStatus)
        val serverId = row(id)!!.serverContentId!!

        // The tags include a padded and a repeated draft; the server's copy must hold both draft
        // and offline.
        repo.updateContent(user, id, "Signed-out thoughts", "Written while signed out.", listOf(" draft", "offline", "draft"))
        // Retries until the server's upsert carries the new title.
        val edited = graph.eventually {
            graph.syncRemote.fetchChanges(null, null, 100).changes.filterIsInstance<SyncChange.Upsert>()
                .single { it.contentId == serverId }.content.takeIf { it.title == "Signed-out thoughts" }
        }
        assertTrue(edited.tags.containsAll(listOf("draft", "offline")))
        assertEquals("Written while signed out.", edited.polishedText)
    }

    @Test
    fun audioFilesGoUpAndComeBackByteForByte() = runBlocking {
        // A fixed seed makes the 48,000 bytes the same on every run.
        val bytes = Random(7).nextBytes(48_000)
        val recording = File(graph.context.cacheDir, "memo.m4a").apply { writeBytes(bytes) }
        val id = repo.createRecordedAudioContent(user, recording, 3.0)
        assertTrue(readyRow(id).extractedText!!.isNotBlank())
        val file = repo.observeDetail(user, id).first()!!.files.single()
        // Downloading fetches the file back; its path is stored both on the result and in
        // fileStorageDao.
        val downloaded = repo.ensureDownloaded(user, file)
        assertEquals(DownloadState.DOWNLOADED, downloaded.downloadState)
        assertArrayEquals(bytes, File(downloaded.localPath!!).readBytes())
        assertEquals(downloaded.localPath, graph.database.fileStorageDao().getById(file.id)!!.localPath)

        // A recording from a device goes to the processing job, with upload progress.
        val progress = mutableListOf<Double>()
        // The callback collects upload progress, which must end at exactly 1.0.
        val device = repo.createDeviceAudioContent(user, "AA:BB:CC:DD:EE:01", recording, 3.0) { progress += it }
        assertEquals(1.0, progress.last(), 0.0)
        // The recording gets an enhancement job, and its row is marked with the device source.
        assertNotNull(device.enhancementJobId)
        assertEquals("ZALBERIA_DEVICE", row(device.contentId)!!.source)
        assertTrue(readyRow(device.contentId).extractedText!!.isNotBlank())
    }

    @Test
    fun downstreamSyncPagesAndResumesFromItsCheckpoint() = runBlocking {
        val ids = (1..5).map { repo.createTextContent(user, "Garden note number $it about tomatoes") }
        // Waits until all five notes are READY, so the server holds five contents.
        graph.eventually { repo.refresh(user); ids.all { row(it)?.processingStage == "READY" }.takeIf { it } }
        // A fresh local store pulls everything again, whatever the checkpoint says, page by page.
        graph.database.contentDao().deleteByUserId(user)
        // Two pages of two changes each apply four changes and leave one content for the next run.
        val first = graph.syncEngine.syncDownstream(user, pageSize = 2, maxPages = 2)
        assertEquals(2, first.pages)
        assertEquals(4, first.appliedChanges)
        // The run stopped by maxPages leaves the rest for the next run.
        graph.syncEngine.syncDownstream(user, pageSize = 2, maxPages = 2)
        assertEquals(ids.toSet(), ids.filter { row(it) != null }.toSet())
        // A third run finds nothing left to apply after its checkpoint.
        assertEquals(0, graph.syncEngine.syncDownstream(user, pageSize = 2, maxPages = 2).appliedChanges)
    }
}
