/*
 * Suspends for the next status event and returns it unfiltered, whatever its type or code.
 */
package ai.zalberia.app.device.filesync.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitStatusEvent(
    statusChannel: Channel<BluetoothFileService.BluetoothStatusEvent>,
): BluetoothFileService.BluetoothStatusEvent {
    return statusChannel.receive()
}
