/*
 * Runs one folder's whole life through OrganizeRepository on a DataGraph. Two text contents are
 * created and awaited until the sync gives them server ids. A folder is then created, renamed,
 * filled, paged, described and deleted, and each step is read back through observeFolders,
 * observeFolder or the folder remote. After the deletion, a refresh of recent contents shows both
 * contents counted as unassigned.
 */
package ai.zalberia.app.feature.organize

import ai.zalberia.app.testing.DataGraph
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Folders end to end: OrganizeRepository against the backend stand-in, contents from the sync. */
@RunWith(RobolectricTestRunner::class)
class OrganizeDataTest {
    private val graph = DataGraph()
    private val organize = graph.organizeRepository
    private val user = graph.userId

    @After
    fun close() = graph.close()

    @Test
    fun folderIsCreatedRenamedFilledAndDeletedLeavingItsContentsUnfiled() = runBlocking {
        val ids = listOf("Pack the tent and the stove", "Book the ferry to the island").map {
            graph.recentRepository.createTextContent(user, it)
        }
        // Waits for each row's serverContentId from the upload before any folder step starts.
        for (id in ids) graph.eventually { graph.database.contentDao().getById(user, id)?.serverContentId }

        // The blank title leaves no folder and " Trips " is stored trimmed, so single() finds
        // exactly one folder, titled Trips.
        organize.createFolder("   ")
        organize.createFolder(" Trips ")
        val folder = organize.observeFolders().first().single()
        assertEquals("Trips", folder.title)
        organize.renameFolder(folder.id, "Travel")
        organize.moveContents(ids, folder.id)
        val filled = organize.observeFolders().first().single()
        assertEquals("Travel", filled.title)
        assertEquals(2, filled.contentCount)
        assertEquals(ids.toSet(), organize.observeFolderContents(user, folder.id).first().map { it.id }.toSet())
        // With two contents and limit 1, page 2 reports total 2 and totalPages 2, and holds one
        // content.
        val secondPage = graph.folderRemote.fetchFolderDetail(folder.id, page = 2, limit = 1)
        assertEquals(listOf(2, 2, 1), listOf(secondPage.total, secondPage.totalPages, secondPage.contents.size))
        organize.generateDescription(folder.id)
        // The generated description must mention the ferry from the second note.
        assertTrue(organize.observeFolder(folder.id).first()!!.indexMarkdown!!.contains("ferry", ignoreCase = true))
        organize.updateDescription(folder.id, "Packing and tickets")
        assertEquals("Packing and tickets", organize.observeFolder(folder.id).first()!!.indexMarkdown)

        organize.deleteFolder(folder.id)
        // Refreshes after the deletion so observeFolders reflects the server's now empty list.
        organize.refreshFolders()
        assertEquals(emptyList<Any>(), organize.observeFolders().first())
        graph.recentRepository.refresh(user)
        // Both contents leave the deleted folder with it and count as unassigned again once recent
        // contents are refreshed.
        assertEquals(2, organize.observeUnassignedCount(user).first())
    }
}
