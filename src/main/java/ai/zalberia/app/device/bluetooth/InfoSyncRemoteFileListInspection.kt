/*
 * Three sealed outcomes of inspecting a remote file list, each with a summary text, so a when over
 * them can be exhaustive.
 */
package ai.zalberia.app.device.bluetooth

internal sealed interface InfoSyncRemoteFileListInspection {
    data class AuthoritativeEmpty(val summary: String) : InfoSyncRemoteFileListInspection
    data class Indeterminate(val summary: String) : InfoSyncRemoteFileListInspection
    data class RemoteFilesPresent(val summary: String) : InfoSyncRemoteFileListInspection
}
