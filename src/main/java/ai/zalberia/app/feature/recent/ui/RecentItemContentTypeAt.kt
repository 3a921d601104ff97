/*
 * Turns an item-based content-type function into an index-based one by looking up items[index]; an
 * index outside the list throws.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentSectionUi

internal class RecentItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<RecentSectionUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
