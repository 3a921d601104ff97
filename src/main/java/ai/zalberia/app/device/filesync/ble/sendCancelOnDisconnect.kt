/*
 * Forwards to the service's cancel-download command and suspends until it returns.
 */
package ai.zalberia.app.device.filesync.ble

internal suspend fun sendCancelOnDisconnect(
    service: BluetoothFileService,
) {
    service.sendCancelDownloadCommand()
}
