/*
 * Renders one content item as a detail screen: a top bar, a scrolling column of labels, media
 * panels, body text, tags and action buttons, plus a delete dialog and an edit bottom sheet. State
 * flows one way, from the view model's uiState into the composables, and user taps go back to the
 * view model through remembered action objects or method references. The audio and image panels
 * each choose between a local file, a download in progress, a downloadable record, or nothing. The
 * edit sheet keeps its own draft of title, body and tags and compares it with the content to
 * decide whether closing must ask first. The top-level helpers at the end hold the rules for
 * adding a tag and for asking to close.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.R
import ai.zalberia.app.core.content.buildContentBodyText
import ai.zalberia.app.core.content.buildContentDisplayTitle
import ai.zalberia.app.core.content.buildContentSourceLabel
import ai.zalberia.app.core.content.buildContentStateLabel
import ai.zalberia.app.core.content.buildContentTypeLabel
import ai.zalberia.app.core.content.buildProcessingActionLabel
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.ContentType
import ai.zalberia.app.feature.recent.domain.model.DownloadState
import ai.zalberia.app.feature.recent.domain.model.SyncStatus
import ai.zalberia.app.feature.recent.vm.ContentDetailUiState
import ai.zalberia.app.feature.recent.vm.ContentDetailViewModel
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch

/**
 * Title slot used while there is no content, so the top bar keeps a title slot that shows nothing
 * visible.
 */
internal val EmptyText: @Composable () -> Unit = { Text("") }

internal val BackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back)
    )
}

internal val EditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.common_edit)
    )
}

/**
 * The RowScope receiver matches the content parameter of Button and OutlinedButton, so these
 * labels and the ones below can be passed straight in as `content`.
 */
internal val CopyLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_copy))
}

internal val UploadAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_upload_again))
}

internal val ShareLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_share))
}

internal val DownloadAudioLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_audio))
}

internal val DownloadAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_again))
}

internal val DownloadImageLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_image))
}

/**
 * The onPrimary colour matches the filled Button in the black image preview that uses this label.
 */
internal val CloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recent_close), color = MaterialTheme.colorScheme.onPrimary)
}

/**
 * One content opened from a card: its text, audio or image, state and actions, and the edit sheet.
 * It refreshes from the cloud on every resume and goes back once the content is deleted.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ContentDetailScreen(
    contentId: String,
    onBack: () -> Unit,
) {
    // The key includes the content id, so each id gets its own view model in the owner's store.
    // Without it, a second detail screen for another id under the same owner would reuse the first
    // instance. The factory hands the id to the view model.
    val viewModel: ContentDetailViewModel = viewModel(
        key = "content-detail-$contentId",
        factory = ContentDetailViewModel.Factory(contentId),
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable keeps sheet and dialog visibility across configuration changes and
    // saved-state restoration.
    var showEditSheet by rememberSaveable { mutableStateOf(false) }
    var showDeleteDialog by rememberSaveable { mutableStateOf(false) }
    // Keyed on the view model, so these callable objects are rebuilt only when the view model
    // changes and keep the same reference across recompositions.
    val onProcessingAction = remember(viewModel) { ProcessingActionHandler(viewModel) }
    val onRetryUpload = remember(viewModel) { RetryUploadAction(viewModel) }
    val onDownloadAudio = remember(viewModel) { EnsurePrimaryAudioDownloadedAction(viewModel) }
    val onDownloadImage = remember(viewModel) { EnsurePrimaryImageDownloadedAction(viewModel) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed replays events up to the current
    // state, so ON_RESUME, and with it a refresh, fires on first composition as well as on every
    // later return to the screen.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshFromCloud()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value this block returns is what Compose runs when the effect leaves composition or
        // its keys change. It receives the owner and the observer registered just above.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }
    // Keyed on the flag, so this runs each time isDeleted changes and leaves the screen once it
    // becomes true.
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) onBack()
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared. If a different error arrives first, the key changes, this run is cancelled
    // before dismissError, and the new message shows instead.
    LaunchedEffect(uiState.error) {
        val message = uiState.error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.dismissError()
    }

    val content = uiState.content
    // Stays null while there is no content. It is reused as the top bar title, the clipboard
    // label, the share subject and the delete dialog title.
    val displayTitle = content?.let {
        buildContentDisplayTitle(
            title = it.title,
            rawTextContent = it.rawTextContent,
            extractedText = it.extractedText,
            contentType = it.contentType,
            audioFileName = it.audioFileName,
            createdAtEpochMs = it.createdAtEpochMs,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = if (displayTitle == null) EmptyText else {
                    { Text(displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                },
                navigationIcon = { IconButton(onClick = onBack, content = BackIcon) },
                actions = {
                    if (content != null) IconButton(onClick = { showEditSheet = true }, content = EditIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (content == null) {
            // Shown whenever content is null. The column below is never composed in that case.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.recent_content_not_found))
            }
            // Leaving the Scaffold lambda early lets `content` be smart-cast to non-null for the
            // rest of the block.
            return@Scaffold
        }
        // True if any of the three text fields has a non-whitespace character. For example,
        // polishedText "  " with the other two null gives false. It gates Copy and Polish, and
        // whether shared text is attached.
        val hasText = listOfNotNull(content.polishedText, content.extractedText, content.rawTextContent)
            .any { it.isNotBlank() }
        // The body shown on screen is also exactly what Copy and Share use.
        val bodyText = buildContentBodyText(
            polishedText = content.polishedText,
            extractedText = content.extractedText,
            rawTextContent = content.rawTextContent,
            contentType = content.contentType,
            cardState = content.cardState,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shows as "type · source", both parts built by the label helpers.
            Text(
                text = "${buildContentTypeLabel(content.contentType)} · ${buildContentSourceLabel(content.source)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            StateLabel(label = buildContentStateLabel(content.cardState), state = content.cardState)
            // A known progress is converted to Float and clamped; for example, 1.3 draws as 1f and
            // -0.2 as 0f. A null progress draws an indeterminate bar.
            if (content.cardState.showsProgressIndicator) {
                val progress = content.processingProgress?.toFloat()?.coerceIn(0f, 1f)
                if (progress != null) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // The audio panel appears only for AUDIO content.
            if (content.contentType == ContentType.AUDIO) {
                AudioPanel(
                    uiState = uiState,
                    onDownload = onDownloadAudio,
                    onPlaybackError = { error ->
                        scope.launch {
                            snackbarHostState.showSnackbar(
                                AppErrorLocalizer.localize(context, error, R.string.recent_error_action_failed)
                            )
                        }
                    },
                )
            }
            // Also shown for non-image content that has a primary image record, so an audio note
            // with an image gets both panels.
            if (content.contentType == ContentType.IMAGE || uiState.primaryImage != null) {
                ImagePanel(uiState = uiState, onDownload = onDownloadImage)
            }
            // The transcript heading applies only to audio, whose body text is its transcript.
            if (content.contentType == ContentType.AUDIO) {
                Text(stringResource(R.string.recent_transcript_title), style = MaterialTheme.typography.titleSmall)
            }
            if (uiState.isPolishing) {
                Text(
                    text = stringResource(R.string.recent_polishing_transcript),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Lets the user select and copy part of the body, separate from the Copy button.
            SelectionContainer {
                Text(text = bodyText, style = MaterialTheme.typography.bodyLarge)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The clipboard service is fetched with a safe call, so a null service copies
                // nothing. The confirmation snackbar still shows.
                OutlinedButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText(displayTitle, bodyText))
                        scope.launch { showTranscriptCopiedSnackbar(snackbarHostState, context) }
                    },
                    enabled = hasText,
                    content = CopyLabel,
                )
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Audio can be shared only as its local file. Without a resolved path
                            // the user is told it is not ready and nothing is sent.
                            if (content.contentType == ContentType.AUDIO && uiState.resolvedAudioPath == null) {
                                showAudioNotReadySnackbar(snackbarHostState, context)
                                return@launch
                            }
                            // Catches any exception from building or starting the chooser, for
                            // example FileProvider rejecting a path outside its configured roots.
                            // The failure is reported in a snackbar instead of crashing.
                            val shareError = runCatching {
                                context.startActivity(
                                    Intent.createChooser(
                                        buildShareIntent(context, content, uiState, displayTitle, bodyText.takeIf { hasText }),
                                        null,
                                    )
                                )
                            }.exceptionOrNull()
                            if (shareError != null) {
                                showShareErrorSnackbar(
                                    snackbarHostState,
                                    AppErrorLocalizer.localize(context, shareError, R.string.recent_error_action_failed),
                                )
                            }
                        }
                    },
                    content = ShareLabel,
                )
                // Polishing needs some text and cannot be started twice; it is disabled while a
                // polish runs.
                OutlinedButton(
                    onClick = viewModel::polishTranscript,
                    enabled = hasText && !uiState.isPolishing,
                ) {
                    Text(stringResource(R.string.recent_polish))
                }
            }
            Text(stringResource(R.string.recent_tags), style = MaterialTheme.typography.titleSmall)
            // An empty tag list shows a placeholder instead of an empty row.
            if (content.tags.isEmpty()) {
                Text(
                    text = stringResource(R.string.recent_no_tags),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    content.tags.forEach { tag -> TagPill(tag) }
                }
            }
            // The row appears only if there is an action to offer or an upload to retry. Every
            // button in it is disabled while the view model is busy.
            if (content.availableProcessingActions.isNotEmpty() || content.syncStatus == SyncStatus.SYNC_FAILED) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    content.availableProcessingActions.forEach { action ->
                        Button(onClick = { onProcessingAction(action) }, enabled = !uiState.isBusy) {
                            Text(buildProcessingActionLabel(action))
                        }
                    }
                    if (content.syncStatus == SyncStatus.SYNC_FAILED) {
                        Button(onClick = onRetryUpload, enabled = !uiState.isBusy, content = UploadAgainLabel)
                    }
                }
            }
            // Busy has its own bar, separate from the processing progress shown near the state
            // label.
            if (uiState.isBusy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Delete only opens the confirmation dialog and is disabled while busy.
            OutlinedButton(
                onClick = { showDeleteDialog = true },
                enabled = !uiState.isBusy,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Text(stringResource(R.string.common_delete))
            }
        }
    }

    // The dialog is hidden before deleteContent is called. The isDeleted effect above then
    // navigates back.
    if (showDeleteDialog && content != null) {
        DeleteNoteDialog(
            title = displayTitle,
            onConfirm = {
                showDeleteDialog = false
                viewModel.deleteContent()
            },
            onDismiss = { showDeleteDialog = false },
        )
    }
    // The sheet closes only when the view model invokes the completion lambda passed to saveEdits;
    // a failed save leaves it open.
    if (showEditSheet && content != null) {
        EditContentSheet(
            content = content,
            isSaving = uiState.isSavingEdits,
            onSave = { title, body, tags ->
                viewModel.saveEdits(title, body, tags) { showEditSheet = false }
            },
            onDismiss = { showEditSheet = false },
        )
    }
}

/**
 * An audio file goes out as a stream through the app's file provider; anything else as its text.
 */
private fun buildShareIntent(
    context: Context,
    content: ContentDetail,
    uiState: ContentDetailUiState,
    title: String?,
    text: String?,
): Intent {
    // The intent is sent through Intent.createChooser by the Share button.
    val intent = Intent(Intent.ACTION_SEND)
    val audioPath = uiState.resolvedAudioPath
    if (content.contentType == ContentType.AUDIO && audioPath != null) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws and the caller's runCatching reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(audioPath))
        intent.type = uiState.primaryAudio?.mimeType ?: "audio/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        intent.type = "text/plain"
    }
    // Subject and text are added in both branches, so an audio share can carry the title and
    // transcript with the file.
    title?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
    text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
    return intent
}

@Composable
private fun TagPill(tag: String) {
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the tag reads
    // as a pill.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = tag,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Plays the first usable local audio file; without one it offers the download first. The player is
 * made on the first play and released when the panel leaves.
 */
@Composable
private fun AudioPanel(
    uiState: ContentDetailUiState,
    onDownload: () -> Unit,
    onPlaybackError: (Throwable) -> Unit,
) {
    // The player sits in a MutableState object, not a plain var, so the disposer receives a holder
    // and sees the player created later, not the null present at first composition.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect registers once and its cleanup runs only when the panel leaves
    // composition.
    DisposableEffect(Unit) { AudioPanelDisposer(playerState) }
    val audioPath = uiState.resolvedAudioPath
    val primaryAudio = uiState.primaryAudio

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.recent_playback),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Duration text appears only when the content has a known duration.
                uiState.content?.audioDurationSec?.let { Text(formatDuration(it)) }
            }
            when {
                audioPath != null -> Button(
                    onClick = {
                        val player = playerState.value
                        when {
                            // The first tap builds the player and prepares it synchronously. It is
                            // stored only after start succeeds. On failure it is released, the
                            // state stays null, and the next tap tries again from scratch.
                            player == null -> {
                                val newPlayer = MediaPlayer()
                                try {
                                    newPlayer.setDataSource(audioPath)
                                    // After completion the player is kept. The next tap takes the
                                    // else branch, and start() on a completed MediaPlayer plays
                                    // from the beginning.
                                    newPlayer.setOnCompletionListener { isPlaying = false }
                                    newPlayer.prepare()
                                    newPlayer.start()
                                    playerState.value = newPlayer
                                    isPlaying = true
                                } catch (e: Exception) {
                                    newPlayer.release()
                                    onPlaybackError(e)
                                }
                            }
                            // Reads the player's own state, not the local flag, to decide between
                            // pause and resume.
                            player.isPlaying -> {
                                player.pause()
                                isPlaying = false
                            }
                            else -> {
                                player.start()
                                isPlaying = true
                            }
                        }
                    },
                ) {
                    Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null)
                    Text(stringResource(if (isPlaying) R.string.recent_pause else R.string.recent_play))
                }
                uiState.isDownloadingAudio -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.recent_audio_downloading))
                }
                primaryAudio != null -> {
                    Text(stringResource(R.string.recent_audio_not_downloaded))
                    // The label becomes "download again" when the record's last download FAILED.
                    OutlinedButton(
                        onClick = onDownload,
                        content = if (primaryAudio.downloadState == DownloadState.FAILED) DownloadAgainLabel else DownloadAudioLabel,
                    )
                }
                else -> Text(stringResource(R.string.recent_audio_missing))
            }
        }
    }
}

/**
 * Shows the first usable local image, tapped open full screen; without one it offers the download.
 */
@Composable
private fun ImagePanel(
    uiState: ContentDetailUiState,
    onDownload: () -> Unit,
) {
    var showPreview by remember { mutableStateOf(false) }
    val imagePath = uiState.resolvedImagePath
    val primaryImage = uiState.primaryImage

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.recent_image_title), style = MaterialTheme.typography.titleSmall)
            when {
                // The image is capped at 240dp tall and scaled with Fit, so it is never cropped. A
                // tap opens the full-screen preview.
                imagePath != null -> {
                    AsyncImage(
                        model = File(imagePath),
                        contentDescription = stringResource(R.string.recent_tap_to_preview),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showPreview = true },
                        contentScale = ContentScale.Fit,
                    )
                    Text(stringResource(R.string.recent_tap_to_preview), style = MaterialTheme.typography.labelSmall)
                }
                uiState.isDownloadingImage -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.recent_image_downloading))
                }
                primaryImage != null -> {
                    Text(stringResource(R.string.recent_image_not_downloaded))
                    OutlinedButton(
                        onClick = onDownload,
                        content = if (primaryImage.downloadState == DownloadState.FAILED) DownloadAgainLabel else DownloadImageLabel,
                    )
                }
                else -> Text(stringResource(R.string.recent_image_unavailable))
            }
        }
    }

    // The preview also requires a current path, so it disappears if the local file stops resolving
    // even while showPreview is true.
    if (showPreview && imagePath != null) {
        Dialog(
            onDismissRequest = { showPreview = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                AsyncImage(
                    model = File(imagePath),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // The button closes the preview; back or an outside tap does the same through
                // onDismissRequest.
                Button(
                    onClick = { showPreview = false },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                    content = CloseLabel,
                )
            }
        }
    }
}

/**
 * Edits title, body and tags. Closing with unsaved changes asks first; nothing closes while a save
 * runs, and a successful save closes it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun EditContentSheet(
    content: ContentDetail,
    isSaving: Boolean,
    onSave: (String?, String?, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null title starts as an empty draft.
    val initialTitle = content.title.orEmpty()
    // The first non-blank of polished, extracted and raw text becomes the draft. For example,
    // blank polished text and extracted "abc" give "abc"; all blank gives "".
    val initialBody = listOfNotNull(content.polishedText, content.extractedText, content.rawTextContent)
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    // Title and body drafts survive configuration changes. The initial values are read only on
    // first composition, so later content updates do not overwrite the drafts.
    var title by rememberSaveable { mutableStateOf(initialTitle) }
    var body by rememberSaveable { mutableStateOf(initialBody) }
    // The tags are copied into a snapshot list, so edits never touch content.tags. This list and
    // the pending tag text use plain remember and reset on recreation.
    val tags = remember { content.tags.toMutableStateList() }
    val newTagText = remember { mutableStateOf("") }
    val showDiscardDialog = remember { mutableStateOf(false) }
    // The check is order-sensitive. Removing "a" from ["a","b"] and adding it back gives
    // ["b","a"], which counts as dirty. Text typed in the tag field but not yet committed also
    // counts.
    val isDirty = title != initialTitle || body != initialBody || tags.toList() != content.tags ||
        newTagText.value.isNotBlank()
    // Rebuilt every composition so it carries the current isSaving and isDirty.
    val onRequestDismiss = RequestDismissAction(isSaving, isDirty, onDismiss, showDiscardDialog)
    // Not keyed, because the tag list and text state it receives are the same objects for the
    // sheet's lifetime.
    val onCommitNewTag = remember { CommitNewTagAction(tags, newTagText) }

    // A swipe or scrim tap that would hide a sheet with unsaved changes asks instead.
    val currentRequestDismiss by rememberUpdatedState(onRequestDismiss)
    // rememberModalBottomSheetState captures confirmValueChange once. Reading this updated state
    // inside it gives the latest dirty and saving flags instead of the first ones.
    val keepOpen by rememberUpdatedState(isDirty || isSaving)
    // The sheet opens fully expanded. Returning false vetoes the move to Hidden; every other
    // transition is allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            if (value == SheetValue.Hidden && keepOpen) {
                currentRequestDismiss()
                false
            } else {
                true
            }
        },
    )

    // The sheet's own dismiss requests go through the same saving and dirty checks as Cancel.
    ModalBottomSheet(onDismissRequest = onRequestDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.recent_edit_note), style = MaterialTheme.typography.titleLarge)
            Text(
                text = stringResource(R.string.recent_edit_note_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.recent_title_label)) },
                placeholder = { Text(stringResource(R.string.recent_optional_title)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.recent_transcript_label)) },
                placeholder = { Text(stringResource(R.string.recent_edit_transcript_placeholder)) },
                minLines = 5,
            )
            Text(stringResource(R.string.recent_tags), style = MaterialTheme.typography.titleSmall)
            if (tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a chip removes that tag from the draft list.
                    tags.forEach { tag ->
                        InputChip(
                            selected = false,
                            onClick = { tags.remove(tag) },
                            label = { Text(tag) },
                            trailingIcon = {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_delete))
                            },
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The keyboard's Done action commits the tag just like the add button.
                OutlinedTextField(
                    value = newTagText.value,
                    onValueChange = { newTagText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.recent_add_tag)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onCommitNewTag() }),
                )
                IconButton(onClick = onCommitNewTag) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.recent_add_tag))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel uses the same dismiss path, so unsaved changes ask first; it is disabled
                // while saving.
                TextButton(onClick = onRequestDismiss, enabled = !isSaving) {
                    Text(stringResource(R.string.common_cancel))
                }
                // Title and body are passed as the draft strings, even when empty. Tags are passed
                // as a plain copy of the list. Text still in the new-tag field is not included
                // unless it was committed.
                Button(onClick = { onSave(title, body, tags.toList()) }, enabled = !isSaving) {
                    // The spinner replaces the label for as long as the save runs.
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.common_save))
                    }
                }
            }
        }
    }

    // Discard calls onDismiss directly, skipping the dirty check. Keep editing, or tapping outside
    // the dialog, only hides the dialog and leaves the sheet open.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text(stringResource(R.string.recent_discard_changes_title)) },
            text = { Text(stringResource(R.string.recent_discard_changes_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardDialog.value = false
                        onDismiss()
                    },
                ) {
                    Text(stringResource(R.string.recent_discard))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog.value = false }) {
                    Text(stringResource(R.string.recent_keep_editing))
                }
            },
        )
    }
}

/**
 * Adds the typed tag once, trimmed; a blank or repeated tag is dropped. The field is cleared either
 * way.
 */
internal fun commitNewTag(
    tags: SnapshotStateList<String>,
    newTagText: MutableState<String>,
) {
    // Surrounding whitespace is trimmed, so "  work " becomes "work". The duplicate check is exact
    // and case-sensitive: "work" already present blocks it, but "Work" would still be added.
    val tag = newTagText.value.trim()
    if (tag.isNotEmpty() && tag !in tags) tags += tag
    // The field clears even when the tag was blank or already present.
    newTagText.value = ""
}

/**
 * Nothing closes while a save runs; unsaved changes ask before they are dropped.
 */
internal fun requestDismiss(
    isSaving: Boolean,
    isDirty: Boolean,
    onDismiss: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
) {
    // While a save runs, this neither shows the dialog nor closes.
    if (isSaving) return
    // For example, with isSaving false and isDirty true the discard dialog opens; with both false
    // the sheet closes at once.
    if (isDirty) showDiscardDialog.value = true else onDismiss()
}
