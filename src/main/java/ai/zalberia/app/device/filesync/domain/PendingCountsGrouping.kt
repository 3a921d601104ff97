/*
 * Lets Grouping operations such as eachCount tally sync records per device id.
 */
package ai.zalberia.app.device.filesync.domain

internal class PendingCountsGrouping(
    private val source: Iterable<DeviceFileSyncRecord>,
) : Grouping<DeviceFileSyncRecord, String> {
    override fun sourceIterator(): Iterator<DeviceFileSyncRecord> = source.iterator()
    override fun keyOf(element: DeviceFileSyncRecord): String = element.deviceId
}
