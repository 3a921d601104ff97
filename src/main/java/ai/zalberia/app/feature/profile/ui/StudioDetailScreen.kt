package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.feature.profile.domain.model.StudioRecentTask
import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Studio: the daily quota, the auto-processing setting, task counts, the tasks that need
 * attention and the recent ones (each retryable when the server allows), and the web link.
 */
@Composable
internal fun StudioDetailScreen(viewModel: AiQuotaDetailViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        StudioDetailLifecycleDisposable(lifecycleOwner, observer)
    }
    val onAutoProcessingChange = remember(viewModel) { StudioAutoProcessingFunctionRef(viewModel) }
    val updateAutoProcessing = remember(viewModel) { UpdateStudioAutoProcessingRef(viewModel) }
    val onRetryTask = remember(viewModel) { RetryStudioTaskRef(viewModel) }
    val overview = state.studioOverview
    val placeholder = stringResource(R.string.profile_studio_quota_placeholder)

    Scaffold(topBar = { ProfileSubScreenTopBar(stringResource(R.string.profile_studio_section_title), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.isLoadingStudioOverview) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (overview == null && state.studioError == null) {
                Text(stringResource(R.string.profile_studio_loading))
            }
            SectionError(state.studioError)

            SectionCard(stringResource(R.string.profile_studio_quota_title)) {
                val quota = overview?.dailyQuota
                MetricRow(
                    stringResource(R.string.profile_studio_quota_used) to (quota?.let { "${AppFormatters.integer(context, it.usedCount)} / ${AppFormatters.integer(context, it.freeLimit)}" } ?: placeholder),
                    stringResource(R.string.profile_studio_quota_remaining) to (quota?.let { AppFormatters.integer(context, it.remainingCount) } ?: placeholder),
                )
                quota?.let { Text(AppFormatters.formatResetLabel(context, it.resetAtEpochMs), style = MaterialTheme.typography.bodySmall) }
            }

            SectionCard(stringResource(R.string.profile_studio_auto_title)) {
                val enabled = overview?.settings?.autoProcessingEnabled == true
                val canChange = state.hasLoadedStudioPreference && !state.isSavingStudioPreference
                Row(
                    modifier = Modifier.clickable(enabled = canChange) { updateAutoProcessing(!enabled) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.profile_studio_auto_description), modifier = Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = onAutoProcessingChange, enabled = canChange)
                }
                if (state.isSavingStudioPreference) {
                    Text(stringResource(R.string.profile_studio_saving), style = MaterialTheme.typography.bodySmall)
                }
            }

            if (overview != null) {
                val summary = overview.taskSummary
                SectionCard(stringResource(R.string.profile_studio_summary_title)) {
                    MetricRow(
                        stringResource(R.string.profile_studio_metric_handled) to AppFormatters.integer(context, summary.handledCount),
                        stringResource(R.string.profile_studio_metric_processing) to AppFormatters.integer(context, summary.processingCount),
                    )
                }
                if (summary.attentionTasks.isNotEmpty()) {
                    SectionCard(stringResource(R.string.profile_studio_attention_title)) {
                        Text(stringResource(R.string.profile_studio_attention_summary), style = MaterialTheme.typography.bodySmall)
                        summary.attentionTasks.forEach { StudioTaskRow(it, it.id in state.retryingStudioTaskIds, onRetryTask) }
                    }
                }
                SectionCard(stringResource(R.string.profile_studio_section_title)) {
                    if (summary.recentTasks.isEmpty()) {
                        Text(stringResource(R.string.profile_studio_empty))
                    }
                    summary.recentTasks.forEach { StudioTaskRow(it, it.id in state.retryingStudioTaskIds, onRetryTask) }
                }
                overview.studioWebUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.profile_studio_web_title)) },
                        supportingContent = { Text(stringResource(R.string.profile_studio_web_description)) },
                        trailingContent = { Text(stringResource(R.string.common_open_in_browser)) },
                        modifier = Modifier.clickable { uriHandler.openUri(url) },
                    )
                }
            }
        }
    }
}

@Composable
private fun StudioTaskRow(task: StudioRecentTask, isRetrying: Boolean, onRetry: (String) -> Unit) {
    val context = LocalContext.current
    ListItem(
        headlineContent = { Text(task.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_studio_task_untitled)) },
        supportingContent = {
            Column {
                Text(studioStatusLabel(task.status) + " · " + AppFormatters.relativeTime(context, task.updatedAtEpochMs))
                val failure = studioFailureLabel(task.failureKind ?: task.failure?.kind)
                val message = task.failure?.displayMessage ?: task.errorMessage
                if (failure != null || message != null) {
                    Text(
                        listOfNotNull(failure, message).joinToString(": "),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        trailingContent = when {
            isRetrying -> ({ Text(stringResource(R.string.profile_studio_processing)) })
            task.retryable -> ({ TextButton(onClick = { onRetry(task.id) }) { Text(stringResource(R.string.common_retry)) } })
            else -> null
        },
    )
}

@Composable
private fun studioStatusLabel(status: String): String = when (status.uppercase()) {
    "COMPLETED" -> stringResource(R.string.profile_studio_status_completed)
    "FAILED" -> stringResource(R.string.profile_studio_status_failed)
    "PROCESSING", "PENDING", "QUEUED", "RUNNING" -> stringResource(R.string.profile_studio_status_processing)
    "SKIPPED" -> stringResource(R.string.profile_studio_status_skipped)
    else -> stringResource(R.string.profile_studio_task_fallback)
}

@Composable
private fun studioFailureLabel(kind: String?): String? = when (kind?.uppercase()) {
    null -> null
    "QUOTA" -> stringResource(R.string.profile_studio_failure_quota)
    "TRIGGER" -> stringResource(R.string.profile_studio_failure_trigger)
    else -> stringResource(R.string.profile_studio_failure_processing)
}
