/*
 * Returns null as the key for every item, ignoring its argument.
 */
package ai.zalberia.app.feature.organize.ui

object OrganizeListItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
