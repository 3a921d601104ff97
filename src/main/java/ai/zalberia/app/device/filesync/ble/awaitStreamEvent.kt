/*
 * Suspends for the next download stream event and returns it exactly as received, unfiltered.
 */
package ai.zalberia.app.device.filesync.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitStreamEvent(
    streamChannel: Channel<BluetoothFileService.DownloadStreamEvent>,
): BluetoothFileService.DownloadStreamEvent {
    return streamChannel.receive()
}
