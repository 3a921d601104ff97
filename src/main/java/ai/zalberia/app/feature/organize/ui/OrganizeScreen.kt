/*
 * Draws the Organize tab from OrganizeViewModel's state: a two-column folder grid under
 * pull-to-refresh, an empty-state prompt, and dialogs for creating, renaming and deleting folders.
 * OrganizeRoute owns the screen-level state, and the open folder id decides whether the folder
 * detail screen replaces the whole tab. The menu, rename and delete targets are MutableState
 * holders handed to the grid item content, so a card can set them and the matching dialog appears
 * on the next composition. FolderCard draws one folder, and folderColor turns its stored colour
 * string into a Compose Color or null. Each dialog's confirm button calls the view model and then
 * clears its own state.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.R
import ai.zalberia.app.feature.organize.domain.model.FolderItem
import ai.zalberia.app.feature.organize.vm.OrganizeViewModel
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The Organize tab: the folder grid with its create, rename and delete dialogs. An opened folder
 * is shown in place of the grid, so the tab needs no navigation arguments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizeRoute() {
    // Saved across configuration changes and process recreation, so an opened folder stays open
    // after rotation; null means the grid is shown.
    var openFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val folderId = openFolderId
    if (folderId != null) {
        // Back closes the folder and returns to the grid instead of leaving the tab, the same as
        // the onBack callback.
        BackHandler { openFolderId = null }
        FolderDetailScreen(folderId = folderId, onBack = { openFolderId = null })
        // Returning early means the view model, effects and dialogs below are not composed while a
        // folder is open.
        return
    }

    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so coming back
    // from a folder reuses the same view model and its loaded folders.
    val viewModel: OrganizeViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The create dialog's visibility and its typed title are saveable, so a half-typed name
    // survives rotation.
    var showCreateDialog by rememberSaveable { mutableStateOf(false) }
    var newFolderTitle by rememberSaveable { mutableStateOf("") }
    // These use plain remember and are passed down as MutableState holders, so the grid content
    // and FolderRenameDialog can write them directly. A non-null renameTarget or deleteTarget is
    // what shows its dialog below.
    val menuTargetId = remember { mutableStateOf<String?>(null) }
    val renameTarget = remember { mutableStateOf<FolderItem?>(null) }
    val deleteTarget = remember { mutableStateOf<FolderItem?>(null) }

    // Keyed on Unit, so this runs each time the grid enters composition, including every return
    // from a folder; any skipping of repeated loads is left to loadIfNeeded.
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }

    // Each error is shown once and then cleared, so the same message is not shown again.
    val error = uiState.error
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared. Clearing sets the key back to null, so a later identical message restarts the
    // effect and is shown again.
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            viewModel.dismissError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsOrganizeScreen.lambda_1,
                actions = {
                    IconButton(
                        onClick = { showCreateDialog = true },
                        content = ComposableSingletonsOrganizeScreen.lambda_2,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Typed as List<Any> to suit the index-based item helpers; each lambda below casts
            // items back to FolderItem.
            val items: List<Any> = uiState.folders
            // The empty state is held back during a refresh, so pulling on an empty list shows the
            // spinner over an empty grid instead of the prompt.
            if (items.isEmpty() && !uiState.isRefreshing) {
                OrganizeEmptyState(onCreateFolder = { showCreateDialog = true })
            } else {
                // Called through the class's own invoke: the Compose compiler gives a class that
                // implements a composable function type no bridge for the plain function call.
                val itemContent = OrganizeListItemContent(
                    items = items,
                    onOpenFolder = { openFolderId = it },
                    menuTargetId = menuTargetId,
                    renameTarget = renameTarget,
                    deleteTarget = deleteTarget,
                )
                // Two fixed columns with 16 dp outer padding and a 12 dp gap. On a 360 dp wide
                // screen each card is (360 − 32 − 12) / 2 = 158 dp wide.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Key, span and content type are all looked up by index into items. The key is
                    // the folder id, so item state follows a folder when the list reorders.
                    // maxLineSpan is 2 in this grid, so a system folder covers both columns.
                    items(
                        count = items.size,
                        key = OrganizeListItemKeyLookup({ (it as FolderItem).id }, items),
                        span = OrganizeListItemSpanLookup(
                            { scope, item ->
                                // The system folder takes a whole row above the user's folders.
                                if ((item as FolderItem).isSystem) GridItemSpan(scope.maxLineSpan) else GridItemSpan(1)
                            },
                            items,
                        ),
                        contentType = OrganizeListItemContentTypeLookup(OrganizeListItemKeyDefault, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // Confirm sends the typed title unchanged, then clears it and closes the dialog. Cancel or
    // dismiss only closes it and keeps the typed text for the next opening.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createFolder(newFolderTitle)
                        newFolderTitle = ""
                        showCreateDialog = false
                    },
                    content = ComposableSingletonsOrganizeScreen.lambda_3,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showCreateDialog = false },
                    content = ComposableSingletonsOrganizeScreen.lambda_4,
                )
            },
            title = ComposableSingletonsOrganizeScreen.lambda_5,
            text = {
                OutlinedTextField(
                    value = newFolderTitle,
                    onValueChange = { newFolderTitle = it },
                    label = ComposableSingletonsOrganizeScreen.lambda_6,
                    singleLine = true,
                )
            },
        )
    }

    // FolderRenameDialog clears renameTarget itself on save, cancel or dismiss, which removes the
    // dialog.
    renameTarget.value?.let { folder ->
        FolderRenameDialog(folder = folder, renameTarget = renameTarget, onRename = viewModel::renameFolder)
    }

    // Confirm calls deleteFolder with the folder id and closes the dialog at once, without waiting
    // for a result.
    deleteTarget.value?.let { folder ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteFolder(folder.id)
                        deleteTarget.value = null
                    },
                    content = ComposableSingletonsOrganizeScreen.lambda_10,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteTarget.value = null },
                    content = ComposableSingletonsOrganizeScreen.lambda_11,
                )
            },
            title = ComposableSingletonsOrganizeScreen.lambda_12,
            text = ComposableSingletonsOrganizeScreen.lambda_13,
        )
    }
}

/**
 * The text field starts from the folder's current title; the dialog closes on save or cancel.
 */
@Composable
private fun FolderRenameDialog(
    folder: FolderItem,
    renameTarget: MutableState<FolderItem?>,
    onRename: (String, String) -> Unit,
) {
    // Keyed on folder.id, so opening the dialog for another folder starts from that folder's
    // title, while rotation keeps the current edit.
    var title by rememberSaveable(folder.id) { mutableStateOf(folder.title) }
    AlertDialog(
        onDismissRequest = { renameTarget.value = null },
        confirmButton = {
            TextButton(
                onClick = {
                    onRename(folder.id, title)
                    renameTarget.value = null
                },
                content = ComposableSingletonsOrganizeScreen.lambda_7,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { renameTarget.value = null },
                content = ComposableSingletonsOrganizeScreen.lambda_8,
            )
        },
        title = ComposableSingletonsOrganizeScreen.lambda_9,
        text = {
            OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true)
        },
    )
}

/**
 * One folder in the grid. The system folder has no menu, since it cannot be renamed or deleted.
 */
@Composable
fun FolderCard(
    item: FolderItem,
    isOpen: Boolean,
    onClick: () -> Unit,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole card opens the folder on tap; the menu button inside it handles its own clicks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 40 dp rounded badge whose background comes from folderColor, falling back to
                // the theme's secondaryContainer when the colour is missing or does not parse.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(folderColor(item.color) ?: MaterialTheme.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null or blank emoji falls back to a folder glyph.
                    Text(text = item.emoji?.takeIf { it.isNotBlank() } ?: "📁")
                }
                // The weighted spacer pushes the menu button to the right edge of the row.
                Spacer(modifier = Modifier.weight(1f))
                if (!item.isSystem) {
                    Box {
                        IconButton(onClick = onOpenMenu, content = ComposableSingletonsOrganizeScreen.lambda_14)
                        // Whether the menu is expanded comes entirely from isOpen, and a tap
                        // outside goes through onDismissMenu, so the caller owns the menu's open
                        // state.
                        DropdownMenu(expanded = isOpen, onDismissRequest = onDismissMenu) {
                            DropdownMenuItem(text = ComposableSingletonsOrganizeScreen.lambda_15, onClick = onRename)
                            DropdownMenuItem(text = ComposableSingletonsOrganizeScreen.lambda_16, onClick = onDelete)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // A blank title falls back to a localized placeholder, kept to one line and
            // ellipsized.
            Text(
                text = item.title.takeIf { it.isNotBlank() } ?: stringResource(R.string.organize_folder_fallback),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // contentCount is passed as the format argument of the item-count string.
            Text(
                text = stringResource(R.string.common_items_count, item.contentCount),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // indexMarkdown is shown as plain text in up to two lines; a null or blank value shows
            // a no-description string instead.
            Text(
                text = item.indexMarkdown?.takeIf { it.isNotBlank() } ?: stringResource(R.string.common_no_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A centred prompt for when the folder list is empty and not refreshing. Its button opens the same
 * create dialog as the top bar action.
 */
@Composable
private fun OrganizeEmptyState(onCreateFolder: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = stringResource(R.string.organize_empty_title), style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.organize_empty_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onCreateFolder, content = ComposableSingletonsOrganizeScreen.lambda_17)
    }
}

/**
 * Parses a "#RRGGBB" style colour; anything else gives null and the theme colour is used.
 */
internal fun folderColor(value: String?): Color? =
    value?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
