package ai.zalberia.app.device.http

import java.io.File

/**
 * A file downloaded from the device, written to a temp file in the app's cache directory.
 */
data class DeviceHttpDownloadResult(
    val localFile: File,
)
