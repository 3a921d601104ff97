/*
 * Waits for the device's answer to a push-settings command, returning on success and throwing the
 * exception built by mapDeviceError on failure; every other event read here is consumed and
 * dropped.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothStatusEvent
import kotlinx.coroutines.channels.Channel

// Reads status events until the device acks (code 3) or reports an error (code 4).
internal suspend fun BluetoothFileService.awaitPushDeviceSettingsAck(
    statusChannel: Channel<BluetoothStatusEvent>,
    traceContext: BluetoothDeviceTraceContext?,
) {
    while (true) {
        // There is no timeout: if code 3 or 4 never arrives, this waits until cancellation or
        // until the channel closes.
        when (val event = statusChannel.receive()) {
            is BluetoothStatusEvent.Status -> {
                when (event.code) {
                    3 -> {
                        logCommand("PUSH_DEVICE_SETTINGS ack", traceContext)
                        return
                    }
                    4 -> throw mapDeviceError(event.message)
                }
            }
            is BluetoothStatusEvent.Progress -> Unit
            is BluetoothStatusEvent.V2 -> Unit
        }
    }
}
