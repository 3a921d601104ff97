/*
 * Tags one device operation with ids and a start time, so that its log lines can be grouped by a
 * shared prefix.
 */
package ai.zalberia.app.device.bluetooth

import java.util.Locale
import java.util.UUID

data class BluetoothDeviceTraceContext(
    val deviceId: String,
    val owner: String,
    val operation: String,
    val traceId: String = UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.US),
    val startedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * This is built on each read. The default trace id is the first eight hex characters of a
     * random UUID with its dashes removed.
     */
    val prefix: String
        get() = "[trace=$traceId][device=$deviceId][owner=$owner][operation=$operation]"
}
