/*
 * Builds the Room database with the same file name and options as the app. It writes one content
 * row and one file-storage row linked by contentId. Both are read back through the relation query,
 * the feed flow and the per-content file list, and each must equal the data class that was
 * written. The database is closed after each test.
 */
package ai.zalberia.app.core.database

import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.FileStorageEntity
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZalberiaDatabaseTest {
    // Built as AppGraph builds it.
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), ZalberiaDatabase::class.java, "zalberia.db")
        .addMigrations(MIGRATION_5_6)
        .fallbackToDestructiveMigration()
        .build()

    @After
    fun close() = db.close()

    @Test
    fun contentWithFileStorageRoundTripsAndShowsInTheFeed() = runBlocking {
        val content = ContentEntity(
            id = "c1", userId = "u1", serverContentId = null, title = "Note", extractedText = null,
            rawTextContent = "hello", polishedText = null, indexSummary = null, indexEntryMarkdown = null,
            source = "MOBILE_APP", contentType = "AUDIO", syncStatus = "PENDING", processingStage = null,
            processingStatus = "PENDING", processingReason = null, processingProgress = null, processingError = null,
            folderId = null, tagsJson = "[\"a\"]", audioDurationSec = 2.5, audioFileName = "a.m4a", audioFileSize = 10L,
            imageFileName = null, imageWidth = null, imageHeight = null, imageFileSize = null, localAudioPath = "/x/a.m4a",
            localImagePath = null, lastSyncAtEpochMs = null, lastSummarizedAtEpochMs = null, isInLatestSummary = false,
            createdAtEpochMs = 1_000L, updatedAtEpochMs = 2_000L,
        )
        // contentId "c1" is the only link to the content above, and the relation query returns
        // this file under that content.
        val file = FileStorageEntity(
            id = "f1", contentId = "c1", fileName = "a.m4a", fileSize = 10L, mimeType = "audio/mp4", originalName = "a.m4a",
            r2Key = "k", r2Url = "https://files/k", r2Bucket = "b", uploadedAtEpochMs = 3_000L, localPath = null,
            downloadState = "NONE", downloadError = null,
        )
        db.contentDao().upsert(content)
        db.fileStorageDao().upsert(file)

        // The lookup takes both user and content id; !! fails if user u1 has no row c1.
        val loaded = db.contentDao().getContentWithFileStorages("u1", "c1")!!
        assertEquals(content, loaded.content)
        assertEquals(listOf(file), loaded.fileStorages)
        // The row's source is MOBILE_APP, so it appears in u1's MOBILE_APP feed; first() takes the
        // flow's current value.
        assertEquals(listOf(content), db.contentDao().observeFeed("u1", "MOBILE_APP").first())
        assertEquals(listOf(file), db.fileStorageDao().listByContentId("c1"))
    }
}
