/*
 * Holds one reading of a device HTTP transfer and turns it into a fraction from 0 to 1.
 */
package ai.zalberia.app.device.http

import kotlin.ranges.coerceIn

data class DeviceHttpTransferSnapshot(
    val filename: String?,
    val progress: Double?,
    val totalSize: Long?,
    val currentSize: Long?,
) {
    val normalizedProgress: Double?
        get() = when {
            // Progress is read as a percent and wins over byte counts; 42.0 gives 0.42, and 150.0
            // is clamped to 1.0.
            progress != null -> (progress / 100.0).coerceIn(0.0, 1.0)
            // A zero or negative total gives null instead of dividing by it.
            currentSize != null && totalSize != null && totalSize > 0L ->
                (currentSize.toDouble() / totalSize.toDouble()).coerceIn(0.0, 1.0)
            else -> null
        }
}
