/*
 * Returns the key computed for the item at an index.
 */
package ai.zalberia.app.feature.organize.ui

class OrganizeListItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
