/*
 * Holds a content ID paired with a local file path, compared by value as a data class.
 */
package ai.zalberia.app.device.filesync.data

data class ImportedDeviceAudioContent(
    val contentId: String,
    val localFilePath: String
)
