/*
 * Suspends until the device acknowledges a finished download, taking status events one at a time.
 * Progress and V2 events are skipped. A Status with code 4 is turned into an exception by the
 * service's error mapping, and code 3 logs the acknowledgement for fileName and returns.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import kotlinx.coroutines.channels.Channel

internal suspend fun awaitDownloadCompletedAck(
    statusChannel: Channel<BluetoothFileService.BluetoothStatusEvent>,
    service: BluetoothFileService,
    fileName: String,
    traceContext: BluetoothDeviceTraceContext?,
) {
    while (true) {
        when (val event = statusChannel.receive()) {
            is BluetoothFileService.BluetoothStatusEvent.Progress,
            is BluetoothFileService.BluetoothStatusEvent.V2 -> continue
            is BluetoothFileService.BluetoothStatusEvent.Status -> {
                // Any other code matches no branch, so the loop receives again; there is no
                // timeout, and a closed channel makes receive throw.
                when (event.code) {
                    4 -> {
                        throw service.mapDeviceError(event.message)
                    }

                    3 -> {
                        service.logCommand(
                            "DOWNLOAD_COMPLETED ack file=$fileName",
                            traceContext,
                        )
                        return
                    }
                }
            }
        }
    }
}
