/*
 * One page of a device file listing, with the raw response kept beside the parsed entries.
 */
package ai.zalberia.app.device.http

data class DeviceHttpFileListResult(
    val requestUrl: String,
    val statusCode: Int,
    val rawBody: String,
    val files: List<DeviceHttpFileEntry>,
    val offset: Int,
    val total: Int?,
    val hasMore: Boolean
)
