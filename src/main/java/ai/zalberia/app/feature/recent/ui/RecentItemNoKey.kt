/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package ai.zalberia.app.feature.recent.ui

internal object RecentItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
