/*
 * Waits on the status channel for the device's reply to a V2 capabilities query and returns those
 * capabilities. A code 4 status becomes V2NotSupported when its message mentions unsupported, and
 * otherwise goes through mapDeviceError. A V2 error packet goes through mapV2DownloadError.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothFileV2StatusPacket
import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothStatusEvent
import kotlinx.coroutines.channels.Channel

// Reads status events until the device answers with its V2 capabilities or an error.
internal suspend fun BluetoothFileService.awaitQueryV2Capabilities(
    statusChannel: Channel<BluetoothStatusEvent>,
    traceContext: BluetoothDeviceTraceContext?,
): BluetoothFileV2Capabilities {
    while (true) {
        when (val event = statusChannel.receive()) {
            is BluetoothStatusEvent.Status -> {
                // Only code 4 matters here, so any other status code is ignored and the loop keeps
                // reading. That includes the 3 that the ack helpers treat as success.
                if (event.code == 4) {
                    if (event.message.contains("unsupported", ignoreCase = true)) {
                        throw BluetoothFileServiceException.V2NotSupported()
                    }
                    throw mapDeviceError(event.message)
                }
            }
            is BluetoothStatusEvent.V2 -> {
                when (val packet = event.packet) {
                    is BluetoothFileV2StatusPacket.Caps -> {
                        // Flags are logged as at least two hex digits, so flags 5 prints as 0x05
                        // and 26 prints as 0x1a.
                        logCommand(
                            "QUERY_CAPS_V2 completed major=${packet.capabilities.majorVersion} " +
                                "minor=${packet.capabilities.minorVersion} " +
                                "flags=0x${packet.capabilities.flags.toString(16).padStart(2, '0')} " +
                                "maxChunk=${packet.capabilities.maxChunkSize} " +
                                "maxWindow=${packet.capabilities.maxWindowSize}",
                            traceContext,
                        )
                        return packet.capabilities
                    }
                    is BluetoothFileV2StatusPacket.Error -> throw mapV2DownloadError(packet.error)
                    else -> Unit
                }
            }
            is BluetoothStatusEvent.Progress -> Unit
        }
    }
}
