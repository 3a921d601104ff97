/*
 * Shows the AI quota details from AiQuotaDetailViewModel's state as a scrolling column of cards:
 * monthly audio usage, the five-hour and weekly usage windows, usage metrics for a selectable
 * range with a daily bar chart, and the auto-resume switch. The screen asks the view model to load
 * on each resume and otherwise only reads state. The range chips and the switch call back into the
 * view model through remembered references. Each card chooses between its data, a loading line and
 * its own error or unavailable text, so one failed section leaves the others showing.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Metrics
import ai.zalberia.app.feature.profile.vm.AiQuotaDetailState
import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel
import ai.zalberia.app.feature.profile.vm.UsageMetricsRange
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * AI quota detail: monthly audio usage, the usage windows, the 7d/30d metrics and the auto-resume
 * preference, each section with its own error.
 */
@Composable
internal fun AiQuotaDetailScreen(viewModel: AiQuotaDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. The observer calls loadIfNeeded on every ON_RESUME, including
    // the first, because a newly added observer is sent the events up to the owner's current
    // state.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.loadIfNeeded()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // ObserverDisposable gets both the owner and the observer and is the effect's disposal
        // result, which runs when the owner changes or the screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Remembered per view model, so both callbacks keep one identity across recompositions.
    val onSelectRange = remember(viewModel) { UsageRangeFunctionRef(viewModel) }
    val onAutoResumeChange = remember(viewModel) { AutoResumeFunctionRef(viewModel) }

    Scaffold(topBar = { ProfileSubScreenTopBar(stringResource(R.string.profile_usage_report), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A thin progress bar at the top during a refresh; the sections below still draw
            // whatever state they already hold.
            if (state.isRefreshing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            AudioUsageSection(state)
            UsageWindowsSection(state)
            UsageMetricsSection(state, onSelectRange)
            AutoResumeSection(state, onAutoResumeChange)
        }
    }
}

@Composable
private fun AudioUsageSection(state: AiQuotaDetailState) {
    val context = LocalContext.current
    SectionCard(stringResource(R.string.profile_monthly_audio_usage)) {
        val usage = state.audioUsageMonthly
        // When usage is null, the loading line shows only if there is no error, so a failed load
        // shows just the error text.
        if (usage != null) {
            Text(
                stringResource(
                    R.string.profile_audio_usage_used_of,
                    AppFormatters.minutes(context, usage.usedDurationSeconds),
                    AppFormatters.minutes(context, usage.limitDurationSeconds),
                ),
            )
            // A zero limit becomes 1 to avoid dividing by zero, and the ratio is clamped to 0..1.
            // For example, 4500 s used of 3600 s gives a full bar rather than an overflowing one.
            val limit = usage.limitDurationSeconds.coerceAtLeast(1)
            LinearProgressIndicator(
                progress = { (usage.usedDurationSeconds.toFloat() / limit).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Negative remainders become 0, then seconds are rounded up to whole minutes: 61 s
            // gives (61 + 59) / 60 = 2, 60 s gives 1, and −30 s gives 0.
            Text(
                stringResource(
                    R.string.profile_audio_minutes_remaining,
                    AppFormatters.integer(context, (usage.remainingDurationSeconds.coerceAtLeast(0) + 59) / 60),
                ),
            )
            Text(AppFormatters.formatResetLabel(context, usage.resetAtEpochMs), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.profile_audio_usage_auto_update), style = MaterialTheme.typography.bodySmall)
        } else if (state.audioUsageMonthlyError == null) {
            Text(stringResource(R.string.profile_usage_loading))
        }
        SectionError(state.audioUsageMonthlyError)
    }
}

@Composable
private fun UsageWindowsSection(state: AiQuotaDetailState) {
    SectionCard(stringResource(R.string.profile_usage_windows)) {
        val dashboard = state.dashboard
        if (dashboard != null) {
            UsageWindowRow(stringResource(R.string.profile_last_5_hours), dashboard.fiveHour)
            UsageWindowRow(stringResource(R.string.profile_this_week), dashboard.weekly)
        } else {
            // This section has no error line. Without a dashboard it shows loading while
            // isLoadingDashboard is set and a data-unavailable message otherwise.
            Text(stringResource(if (state.isLoadingDashboard) R.string.profile_usage_loading else R.string.profile_usage_data_unavailable))
        }
    }
}

@Composable
private fun UsageMetricsSection(state: AiQuotaDetailState, onSelectRange: (UsageMetricsRange) -> Unit) {
    val context = LocalContext.current
    SectionCard(stringResource(R.string.profile_usage_summary)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per UsageMetricsRange constant, in declaration order. The chip equal to
            // selectedRange is marked selected, and a tap passes its range to the view model.
            UsageMetricsRange.values().forEach { range ->
                FilterChip(
                    selected = state.selectedRange == range,
                    onClick = { onSelectRange(range) },
                    label = { Text(range.title) },
                )
            }
        }
        val metrics = state.metrics
        if (metrics != null) {
            MetricRow(stringResource(R.string.profile_total_ai_units) to AppFormatters.integer(context, metrics.totalUnits))
            // The chart is skipped for an empty point list or a zero total, which also keeps
            // UsageChart's maxOf, first and last away from an empty list.
            if (metrics.points.isEmpty() || metrics.totalUnits == 0) {
                Text(stringResource(R.string.profile_no_usage_data))
            } else {
                UsageChart(metrics)
            }
            Text(stringResource(R.string.profile_usage_aggregated_description), style = MaterialTheme.typography.bodySmall)
        } else if (state.usageError == null) {
            Text(stringResource(R.string.profile_usage_loading))
        }
        SectionError(state.usageError)
    }
}

/**
 * One bar per day, scaled to the busiest day of the range.
 */
@Composable
private fun UsageChart(metrics: AiUsageV2Metrics) {
    val context = LocalContext.current
    // The busiest day sets the full bar height, and the floor of 1 avoids dividing by zero when
    // every day is 0.
    val max = metrics.points.maxOf { it.units }.coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bars share the width equally. Height is units / max, with a minimum of 1 percent so a
        // zero day still leaves a sliver. For example, with max 40, a 10-unit day fills 25% of 120
        // dp, which is 30 dp.
        metrics.points.forEach { point ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight((point.units.toFloat() / max).coerceAtLeast(0.01f))
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
    }
    // Only the first and last dates are labelled, at the left and right ends, with a weighted gap
    // between them.
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(AppFormatters.shortDateLabel(context, metrics.points.first().date), style = MaterialTheme.typography.labelSmall)
        Box(modifier = Modifier.weight(1f))
        Text(AppFormatters.shortDateLabel(context, metrics.points.last().date), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun AutoResumeSection(state: AiQuotaDetailState, onAutoResumeChange: (Boolean) -> Unit) {
    SectionCard(stringResource(R.string.profile_auto_resume_title)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.profile_auto_resume_description), modifier = Modifier.weight(1f))
            // Checked follows state, so the switch moves only when the view model updates
            // autoResumeProcessing. It is enabled only after the preference has loaded and while
            // no save is in progress.
            Switch(
                checked = state.autoResumeProcessing,
                onCheckedChange = onAutoResumeChange,
                enabled = state.hasLoadedAutoResumePreference && !state.isSavingPreference,
            )
        }
        if (state.isSavingPreference) {
            Text(stringResource(R.string.profile_saving_preference), style = MaterialTheme.typography.bodySmall)
        }
        SectionError(state.preferenceError)
    }
}

/**
 * The shared card frame: a 16 dp padded column with the title first and 8 dp between children, so
 * the content's elements stack vertically.
 */
@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Draws nothing for a null error, so sections can pass their error field without checking it.
 */
@Composable
internal fun SectionError(error: String?) {
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
