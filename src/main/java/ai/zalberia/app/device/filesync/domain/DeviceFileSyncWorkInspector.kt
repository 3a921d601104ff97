package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository

/**
 * Checks whether a device session can be ended without leaving device file work behind.
 */
class DeviceFileSyncWorkInspector(
    private val repository: DeviceFileSyncRepository
) {
    /**
     * Returns true when none of the device's sync records still needs the device before the
     * transfer session is ended.
     */
    suspend fun hasNoPendingLocalFileWorkForEndTransfer(
        deviceId: String,
        traceContext: BluetoothDeviceTraceContext? = null
    ): Boolean {
        // An empty list yields true, so a device with no records never blocks ending the session.
        val records = repository.listDeviceRecords(deviceId)
        val pendingRecord = records.any(::requiresRemoteFileWorkBeforeEndingSession)
        // The decision is logged together with the record count, and it is logged whether or not
        // the session may end.
        BluetoothDeviceLogger.command(
            "info sync local file-work inspection allow=${!pendingRecord} pendingDeviceFileWork=$pendingRecord recordCount=${records.size}",
            traceContext
        )
        return !pendingRecord
    }
}
