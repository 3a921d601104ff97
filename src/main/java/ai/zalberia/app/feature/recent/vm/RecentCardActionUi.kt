/*
 * One action offered on a recent card; the processing action is optional, and the destructive flag
 * defaults to false.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction

data class RecentCardActionUi(
    val id: String,
    val label: String,
    val kind: RecentCardActionKind,
    val processingAction: ContentProcessingAction? = null,
    val destructive: Boolean = false,
)
