/*
 * Shows OrganizeRoute in a compose rule on a signed-in AppGraph and drives the Organize tab by its
 * visible texts and content descriptions. Folders are seeded through AppGraph.folderRemote and
 * notes through SignedInApp.note before the screen is shown. Results are checked both on screen
 * with rule.await and on the server or in the local database. file() and moveAll() hold the filing
 * and selection steps that several tests share, and signOut runs after each test. The last test
 * skips the UI and checks paging and filing through setContentFolder directly.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.testing.SignedInApp
import ai.zalberia.app.testing.await
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OrganizeRoute as the Organize tab hosts it, on AppGraph against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrganizeRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = SignedInApp()
    /**
     * Reads and writes the server's folders directly, so tests can seed folders and check what the
     * UI saved.
     */
    private val folders = AppGraph.folderRemote

    @After
    fun signOut() = app.signOut()

    /** Files [ids] into [folderId]; the sync after it keeps a sync still running from the upload from undoing it. */
    private fun file(ids: List<String>, folderId: String) {
        runBlocking { AppGraph.organizeRepository.moveContents(ids, folderId) }
        app.sync()
    }

    /**
     * Each UI test calls this once, after seeding its folders and notes.
     */
    private fun show() {
        rule.setContent { OrganizeRoute() }
    }

    @Test
    fun listShowsTheServersFoldersAndUnfiledFirst() {
        // The note stays unfiled, so an Unfiled entry shows alongside Trips.
        runBlocking { folders.createFolder(title = "Trips") }
        app.note("Pack the tent")
        show()
        rule.await("Trips")
        rule.await("Unfiled")
        // Compares vertical positions in the root: a smaller y is higher on screen, so Unfiled
        // must be listed above Trips.
        val y = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("Unfiled") < y("Trips"))
    }

    @Test
    fun createdFolderShowsAndABlankTitleDoesNothing() {
        show()
        // The empty state must still show after the blank title is submitted.
        rule.await("No folders yet")
        rule.onNodeWithContentDescription("New folder").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("Create").performClick()
        rule.await("No folders yet")
        // The second attempt starts from the empty state's Create folder button rather than the
        // New folder action.
        rule.onNodeWithText("Create folder").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Ideas")
        rule.onNodeWithText("Create").performClick()
        rule.await("Ideas")
        // The server holds only Ideas, so the blank submission created nothing.
        assertEquals(listOf("Ideas"), runBlocking { folders.fetchFolders() }.map { it.title })
    }

    @Test
    fun folderIsRenamedFromItsMenu() {
        runBlocking { folders.createFolder(title = "Trips") }
        show()
        rule.await("Trips")
        // With one folder there is one More button, which the single-node lookup requires.
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Rename").performClick()
        // Replacement rather than input, so the field's old title does not stay in front of the
        // new one.
        rule.onNode(hasSetTextAction()).performTextReplacement("Travel")
        rule.onNodeWithText("Save").performClick()
        rule.await("Travel")
        assertEquals(listOf("Travel"), runBlocking { folders.fetchFolders() }.map { it.title })
    }

    @Test
    fun deletedFolderGoesAfterConfirmationAndItsContentsBecomeUnfiled() {
        val trips = runBlocking { folders.createFolder(title = "Trips") }
        val id = app.note("Pack the tent")
        file(listOf(id), trips.id)
        show()
        rule.await("Trips")
        rule.onNodeWithContentDescription("More").performClick()
        // The first Delete is the menu item; the second, once the dialog shows, confirms it.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete folder?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.await("Trips", present = false)
        rule.await("Unfiled")
        // Syncs so the local row picks up the server's unfiling before the database check.
        app.sync()
        assertNull(runBlocking { AppGraph.database.contentDao().getById(app.user, id) }!!.folderId)
    }

    @Test
    fun openedFolderShowsItsContentsAndOpensOneInTheHomeDetail() {
        val trips = runBlocking { folders.createFolder(title = "Trips") }
        val id = app.note("Pack the tent")
        file(listOf(id), trips.id)
        show()
        rule.await("Trips")
        rule.onNodeWithText("Trips").performClick()
        rule.await("Pack the tent")
        rule.onNodeWithText("Pack the tent").performClick()
        // The Copy action showing is taken as the sign that the Home detail opened for the note.
        rule.await("Copy")
    }

    @Test
    fun descriptionIsEditedAndGenerated() {
        val trips = runBlocking { folders.createFolder(title = "Trips") }
        file(listOf(app.note("Pack the tent")), trips.id)
        show()
        rule.await("Trips")
        rule.onNodeWithText("Trips").performClick()
        // A new folder has no description, so the placeholder shows first.
        rule.await("No description")
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Gear lists")
        rule.onNodeWithText("Save").performClick()
        rule.await("Gear lists")
        // After generating, the screen must show "mostly about", and the server's indexMarkdown
        // must include the filed note's text.
        rule.onNodeWithText("Generate description").performClick()
        rule.await("mostly about")
        assertTrue(runBlocking { folders.fetchFolderDetail(trips.id) }.folder.indexMarkdown!!.contains("Pack the tent"))
    }

    @Test
    fun selectedContentsMoveToAnotherFolderAndToUnfiled() {
        val trips = runBlocking { folders.createFolder(title = "Trips") }
        val ideas = runBlocking { folders.createFolder(title = "Ideas") }
        val ids = listOf(app.note("Pack the tent"), app.note("Book the ferry"))
        app.note("Call the vet")
        file(ids, trips.id)
        show()
        rule.await("Trips")
        rule.onNodeWithText("Trips").performClick()
        moveAll(listOf("Pack the tent", "Book the ferry"), to = "Ideas")
        // With both notes moved out, Trips is empty and the server counts two contents in Ideas.
        rule.await("No content yet")
        assertEquals(2, runBlocking { folders.fetchFolderDetail(ideas.id) }.total)

        rule.onNodeWithContentDescription("Back").performClick()
        rule.await("Ideas")
        rule.onNodeWithText("Ideas").performClick()
        // The second move runs from inside Ideas and sends both notes to Unfiled.
        moveAll(listOf("Pack the tent", "Book the ferry"), to = "Unfiled")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.await("Unfiled")
        rule.onNodeWithText("Unfiled").performClick()
        rule.await("Pack the tent")
        // Syncs before checking the server total and the local rows' folderId.
        app.sync()
        assertEquals(0, runBlocking { folders.fetchFolderDetail(ideas.id) }.total)
        for (id in ids) assertNull(runBlocking { AppGraph.database.contentDao().getById(app.user, id) }!!.folderId)
    }

    /**
     * Waits for each title, enters selection mode and taps every title. It then picks [to] as the
     * destination and waits until all titles leave the list. Every title must be visible first,
     * and [to] must match exactly one node once the move choice is open.
     */
    private fun moveAll(titles: List<String>, to: String) {
        titles.forEach { rule.await(it) }
        rule.onNodeWithText("Select").performClick()
        titles.forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Move").performClick()
        rule.onNodeWithText(to).performClick()
        titles.forEach { rule.await(it, present = false) }
    }

    @Test
    fun folderDetailPagesAndOneContentIsFiledByThePublicCalls() = runBlocking {
        val trips = folders.createFolder(title = "Trips")
        val ids = listOf(app.note("Pack the tent"), app.note("Book the ferry"), app.note("Call the vet"))
        for (id in ids) AppGraph.organizeRepository.setContentFolder(id, trips.id)
        val first = folders.fetchFolderDetail(trips.id, page = 1, limit = 2)
        val second = folders.fetchFolderDetail(trips.id, page = 2, limit = 2)
        // Three contents at limit 2 give total 3, totalPages 2 (3 over 2, rounded up), two
        // contents on page 1 and one on page 2.
        assertEquals(listOf(3, 2, 2, 1), listOf(first.total, first.totalPages, first.contents.size, second.contents.size))
        // A null folder unfiles the first note, so the folder's total drops from 3 to 2.
        AppGraph.organizeRepository.setContentFolder(ids[0], null)
        assertEquals(2, folders.fetchFolderDetail(trips.id).total)
    }
}
