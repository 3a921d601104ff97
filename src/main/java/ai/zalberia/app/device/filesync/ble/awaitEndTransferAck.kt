/*
 * Waits for the device to acknowledge the end of a transfer, reading status events until one
 * decides the outcome. Progress and V2 events are ignored. Status code 4 throws the mapped device
 * error, and code 3 logs the acknowledgement and returns.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import kotlinx.coroutines.channels.Channel

internal suspend fun awaitEndTransferAck(
    statusChannel: Channel<BluetoothFileService.BluetoothStatusEvent>,
    service: BluetoothFileService,
    traceContext: BluetoothDeviceTraceContext?,
) {
    while (true) {
        when (val event = statusChannel.receive()) {
            is BluetoothFileService.BluetoothStatusEvent.Progress,
            is BluetoothFileService.BluetoothStatusEvent.V2 -> continue
            is BluetoothFileService.BluetoothStatusEvent.Status -> {
                // Unlisted codes are dropped and waiting continues indefinitely.
                when (event.code) {
                    4 -> {
                        throw service.mapDeviceError(event.message)
                    }

                    3 -> {
                        service.logCommand("END_TRANSFER ack", traceContext)
                        return
                    }
                }
            }
        }
    }
}
