/*
 * Lists the three kinds of action a recent-content card can represent: processing, retrying an
 * upload and deleting.
 */
package ai.zalberia.app.feature.recent.vm

enum class RecentCardActionKind {
    PROCESS,
    RETRY_UPLOAD,
    DELETE
}
