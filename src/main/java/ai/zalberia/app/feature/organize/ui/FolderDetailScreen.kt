/*
 * Shows one folder: its description, its contents, and actions to rename, delete, describe and
 * move. FolderDetailViewModel, created per folderId, supplies uiState and takes every change.
 * Saveable local flags decide which dialog or mode is showing. While a content id is open,
 * ContentDetailScreen replaces the whole screen. FolderDetailContent stays stateless and gets the
 * list data, selection and callbacks from FolderDetailScreen.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.R
import ai.zalberia.app.core.content.buildContentDisplayTitle
import ai.zalberia.app.feature.organize.domain.model.FolderContentItem
import ai.zalberia.app.feature.organize.domain.model.FolderItem
import ai.zalberia.app.feature.organize.vm.FolderDetailViewModel
import ai.zalberia.app.feature.recent.ui.ContentDetailScreen
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * One folder (or the system Unfiled folder): its description and contents. A tapped content opens
 * the Home tab's detail screen in place; select mode moves the chosen contents to another folder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderDetailScreen(
    folderId: String,
    onBack: () -> Unit,
) {
    // A saveable value, so an open detail survives recreation such as rotation.
    var openContentId by rememberSaveable { mutableStateOf<String?>(null) }
    // Copied into a local val so it can be smart-cast to non-null; a delegated var cannot be.
    val contentId = openContentId
    if (contentId != null) {
        // While the detail is shown, Back closes it and returns to the folder instead of leaving
        // the folder screen.
        BackHandler { openContentId = null }
        ContentDetailScreen(contentId = contentId, onBack = { openContentId = null })
        // The early return takes everything below out of composition while the detail is open. On
        // return, the saveable flags below start fresh and LaunchedEffect(folderId) runs again, so
        // the folder is refreshed.
        return
    }

    // key = folderId gives each folder its own view model instance, and the factory passes it the
    // id.
    val viewModel: FolderDetailViewModel = viewModel(key = folderId, factory = FolderDetailViewModel.Factory(folderId))
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val folder = uiState.folder
    // False while the folder is still null, so a loading folder is treated as a regular one.
    val isSystem = folder?.isSystem == true
    val snackbarHostState = remember { SnackbarHostState() }
    var isSelecting by rememberSaveable { mutableStateOf(false) }
    var selectedIds by rememberSaveable { mutableStateOf(emptySet<String>()) }
    // Plain remember rather than rememberSaveable, so after recreation the dropdown is closed
    // while open dialogs stay open.
    var showMenu by remember { mutableStateOf(false) }
    var showRenameDialog by rememberSaveable { mutableStateOf(false) }
    var showDeleteDialog by rememberSaveable { mutableStateOf(false) }
    var showEditDescription by rememberSaveable { mutableStateOf(false) }
    var showMoveTargets by rememberSaveable { mutableStateOf(false) }

    // Loads on first composition and again whenever folderId changes.
    LaunchedEffect(folderId) { viewModel.refresh() }

    val error = uiState.error
    // Keyed on the error value: showSnackbar suspends until the snackbar goes away, then
    // dismissError clears the error so the same message can show again later. A new error cancels
    // this run and starts one for the new message.
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            viewModel.dismissError()
        }
    }

    // Leaving select mode drops the selection, so the next select starts empty.
    val exitSelection = {
        isSelecting = false
        selectedIds = emptySet()
    }
    // Back only leaves select mode while selecting; otherwise it falls through to the caller's
    // back handling.
    BackHandler(enabled = isSelecting, onBack = exitSelection)

    Scaffold(
        topBar = {
            TopAppBar(
                title = if (folder == null) emptyTextLambda else {
                    {
                        // A blank title shows the fallback folder name.
                        Text(
                            text = folder.title.takeIf { it.isNotBlank() } ?: stringResource(R.string.organize_folder_fallback),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = backIconLambda) },
                actions = {
                    if (isSelecting) {
                        TextButton(onClick = exitSelection, content = cancelButtonLambda)
                        // Move stays disabled until at least one content is selected.
                        TextButton(
                            onClick = { showMoveTargets = true },
                            enabled = selectedIds.isNotEmpty(),
                            content = moveButtonLambda,
                        )
                    } else {
                        // Select is offered only when there is something to select.
                        if (uiState.contents.isNotEmpty()) {
                            TextButton(onClick = { isSelecting = true }, content = selectButtonLambda)
                        }
                        // The rename and delete menu is hidden for the system folder and while the
                        // folder is still loading.
                        if (folder != null && !isSystem) {
                            Box {
                                IconButton(onClick = { showMenu = true }, content = moreIconLambda)
                                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                    DropdownMenuItem(
                                        text = renameMenuItemLambda,
                                        onClick = {
                                            showMenu = false
                                            showRenameDialog = true
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = deleteMenuItemLambda,
                                        onClick = {
                                            showMenu = false
                                            showDeleteDialog = true
                                        },
                                    )
                                }
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        FolderDetailContent(
            folder = folder,
            contents = uiState.contents,
            isLoading = uiState.isLoading,
            isSelecting = isSelecting,
            selectedIds = selectedIds,
            onEditDescription = { showEditDescription = true },
            onGenerateDescription = viewModel::generateDescription,
            onContentClick = { item ->
                if (isSelecting) {
                    // Toggles membership in the set: with {a}, tapping b gives {a, b}, and tapping
                    // a then gives {b}.
                    selectedIds = if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id
                } else {
                    // Setting the id makes the early return above show the detail on the next
                    // composition.
                    openContentId = item.id
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        )
    }

    // Needs a loaded folder to seed the text field.
    if (showRenameDialog && folder != null) {
        // Keyed by folder.id and dropped from composition when the dialog closes, so each opening
        // starts from the folder's current title.
        var title by rememberSaveable(folder.id) { mutableStateOf(folder.title) }
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.renameFolder(title)
                        showRenameDialog = false
                    },
                    content = renameDialogSaveLambda,
                )
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }, content = renameDialogCancelLambda) },
            title = renameDialogTitleLambda,
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true) },
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deleteFolder(onSuccess = onBack)
                    },
                    content = deleteDialogConfirmLambda,
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }, content = deleteDialogCancelLambda) },
            title = deleteDialogTitleLambda,
            text = deleteDialogMessageLambda,
        )
    }

    if (showEditDescription && folder != null) {
        // A null description starts the editor empty.
        var description by rememberSaveable(folder.id) { mutableStateOf(folder.indexMarkdown.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showEditDescription = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateDescription(description)
                        showEditDescription = false
                    },
                    content = editDescriptionSaveLambda,
                )
            },
            dismissButton = { TextButton(onClick = { showEditDescription = false }, content = editDescriptionCancelLambda) },
            title = editDescriptionTitleLambda,
            text = { OutlinedTextField(value = description, onValueChange = { description = it }, minLines = 3) },
        )
    }

    // No confirm button: tapping a folder row is the confirmation.
    if (showMoveTargets) {
        AlertDialog(
            onDismissRequest = { showMoveTargets = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.organize_move_to)) },
            text = {
                LazyColumn {
                    // Lists uiState.otherFolders keyed by id, with the same blank-title fallback
                    // as the top bar.
                    items(uiState.otherFolders, key = { it.id }) { target ->
                        Text(
                            text = target.title.takeIf { it.isNotBlank() } ?: stringResource(R.string.organize_folder_fallback),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    showMoveTargets = false
                                    // Closes the dialog and passes the selection as a list;
                                    // exitSelection goes in as the onSuccess callback, so clearing
                                    // the selection is left to that callback.
                                    viewModel.moveContents(selectedIds.toList(), target.id, onSuccess = exitSelection)
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }
}

/**
 * Builds the list from parameters only: a loading bar slot, the folder header, an empty-state
 * message and one row per content.
 */
@Composable
private fun FolderDetailContent(
    folder: FolderItem?,
    contents: List<FolderContentItem>,
    isLoading: Boolean,
    isSelecting: Boolean,
    selectedIds: Set<String>,
    onEditDescription: () -> Unit,
    onGenerateDescription: () -> Unit,
    onContentClick: (FolderContentItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val isSystem = folder?.isSystem == true
    LazyColumn(modifier = modifier) {
        // Always the first list item; it is empty when nothing is loading.
        item {
            if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The header appears only once the folder has loaded.
        if (folder != null) {
            item {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = folder.indexMarkdown?.takeIf { it.isNotBlank() } ?: stringResource(R.string.common_no_description),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The system folder's description is fixed; only real folders can change it.
                    if (!isSystem) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Edit and Generate are disabled while loading.
                            TextButton(onClick = onEditDescription, enabled = !isLoading, content = editButtonLambda)
                            TextButton(onClick = onGenerateDescription, enabled = !isLoading, content = generateDescriptionLambda)
                        }
                    }
                }
                HorizontalDivider()
            }
        }
        // The texts depend on isSystem; with no folder loaded, isSystem is false and the regular
        // empty texts show.
        if (contents.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(if (isSystem) R.string.organize_no_unfiled_content else R.string.organize_no_content_yet),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = stringResource(if (isSystem) R.string.organize_no_unfiled_subtitle else R.string.organize_no_content_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Rows are keyed by content id, so each row keeps its identity when the list changes.
        items(contents, key = { it.id }) { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onContentClick(item) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isSelecting) {
                    // The checkbox calls the same handler as the row, so both toggle the selection
                    // the same way.
                    Checkbox(checked = item.id in selectedIds, onCheckedChange = { onContentClick(item) })
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = buildContentDisplayTitle(
                            title = item.title,
                            rawTextContent = item.rawTextContent,
                            extractedText = item.extractedText,
                            contentType = item.contentType,
                            audioFileName = item.audioFileName,
                            createdAtEpochMs = item.createdAtEpochMs,
                        ),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Takes the first non-null of indexSummary, extractedText and rawTextContent,
                    // even if it is blank. With indexSummary "" and extractedText "hi", summary is
                    // "" and no summary line is shown.
                    val summary = item.indexSummary ?: item.extractedText ?: item.rawTextContent
                    if (!summary.isNullOrBlank()) {
                        Text(
                            text = summary,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
