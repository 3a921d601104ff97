/*
 * Keys each string by itself, so Grouping operations such as eachCount treat equal strings as one
 * group.
 */
package ai.zalberia.app.device.filesync.data

class StringGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
