/*
 * Processing task states; fromRaw matches names exactly and maps null or unknown strings to
 * PREPARING.
 */
package ai.zalberia.app.device.filesync.domain

enum class DeviceAudioProcessingTaskStatus {
    PREPARING,
    UPLOADING,
    COMPLETED,
    HANDING_OFF,
    FAILED;

    companion object {
        fun fromRaw(raw: String?): DeviceAudioProcessingTaskStatus =
            entries.firstOrNull { it.name == raw } ?: PREPARING
    }
}
