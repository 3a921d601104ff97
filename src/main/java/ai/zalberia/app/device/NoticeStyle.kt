/*
 * Three severity levels a notice can take.
 */
package ai.zalberia.app.device

enum class NoticeStyle { SUCCESS, WARNING, ERROR }
