/*
 * Captures one device's sync progress at a moment in time and derives the progress text, the
 * percent text and whether the banner is visible.
 */
package ai.zalberia.app.device.filesync.domain

data class DeviceFileSyncProgressSnapshot(
    val deviceId: String,
    val deviceName: String,
    val records: List<DeviceFileSyncRecord>,
    val stage: DeviceFileSyncProgressStage,
    val completedCount: Int,
    val totalCount: Int,
    val currentIndex: Int,
    val issueCount: Int,
    val currentFileProgress: Double?,
    val lastUpdatedAtEpochMs: Long
) {
    val progressText: String
        get() = "$completedCount/$totalCount"

    val percentText: String?
        get() = currentFileProgress?.let { "${(it * 100).toInt()}%" }

    val isBannerVisible: Boolean
        get() = totalCount > 0 && completedCount < totalCount && stage != DeviceFileSyncProgressStage.ISSUE
}
