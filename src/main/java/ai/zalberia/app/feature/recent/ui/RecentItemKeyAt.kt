/*
 * Turns an item-based key function into the index-based form that lazy lists need, reading
 * items[index] first.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentSectionUi

internal class RecentItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<RecentSectionUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
