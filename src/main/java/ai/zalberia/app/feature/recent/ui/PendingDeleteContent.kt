/*
 * Bundles a content item's id, title and card action pending deletion.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentCardActionUi

internal data class PendingDeleteContent(
    val contentId: String,
    val title: String,
    val action: RecentCardActionUi,
)
