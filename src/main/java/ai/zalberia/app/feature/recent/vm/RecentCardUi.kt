/*
 * Display model for one recent content card, holding its source, type, texts, state with its
 * label, and the actions it offers.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentSource
import ai.zalberia.app.feature.recent.domain.model.ContentType

/**
 * Progress is nullable, so a card can carry no progress value at all.
 */
data class RecentCardUi(
    val id: String,
    val source: ContentSource,
    val contentType: ContentType,
    val title: String,
    val subtitle: String,
    val timeAgo: String,
    val state: ContentCardState,
    val stateLabel: String,
    val progress: Float?,
    val actions: List<RecentCardActionUi>,
)
