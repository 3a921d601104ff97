/*
 * Waits for the status reply to a device-state request, then reads the given characteristic and
 * returns its bytes as the payload. Progress and V2 events are skipped, and code 4 throws the
 * mapped device error. On code 3, a StateMeta message stores its length in the caller's
 * expectedLength reference, so the caller sees it after return.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun fetchDeviceStatePayload(
    statusChannel: Channel<BluetoothFileService.BluetoothStatusEvent>,
    service: BluetoothFileService,
    characteristic: BluetoothGattCharacteristic,
    expectedLength: Ref.ObjectRef<Int?>,
    traceContext: BluetoothDeviceTraceContext?,
): ByteArray {
    while (true) {
        when (val event = statusChannel.receive()) {
            is BluetoothFileService.BluetoothStatusEvent.Progress,
            is BluetoothFileService.BluetoothStatusEvent.V2 -> continue
            is BluetoothFileService.BluetoothStatusEvent.Status -> {
                // Codes other than 3 and 4 are discarded and the loop waits for another event.
                when (event.code) {
                    4 -> {
                        throw service.mapDeviceError(event.message)
                    }

                    3 -> {
                        val status = service.parseStatusMessage(event.message)
                        // Other message kinds leave expectedLength unchanged, but the delay and
                        // read still happen.
                        if (status is BluetoothFileService.BluetoothStatusMessage.StateMeta) {
                            expectedLength.element = status.length
                            service.logCommand(
                                "GET_DEVICE_STATE meta length=${expectedLength.element}",
                                traceContext,
                            )
                        }
                        // Every code-3 reply waits initialControlReadDelayMillis before the read,
                        // whether or not metadata arrived.
                        delay(service.initialControlReadDelayMillis)
                        return service.readCharacteristic(characteristic)
                    }
                }
            }
        }
    }
}
