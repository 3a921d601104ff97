/*
 * Manages one BLE GATT link to a device and sends JSON control commands over it, waiting for the
 * device to acknowledge each one. The connection and its discovered characteristics live in
 * volatile fields shared by every method. Each command first makes sure status notifications are
 * on and installs a status channel, then writes to the command characteristic and reads status
 * events until an ack, an error, a disconnect or the timeout. Permission and adapter checks turn
 * platform state into a BluetoothAvailabilityNotice and throw BluetoothUnavailable when Bluetooth
 * cannot be used.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothAvailabilityResolver
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout

/**
 * controlTimeoutMillis is the upper bound on each wait for a command's status reply.
 */
class BluetoothFileService(
    private val context: Context,
    private val controlTimeoutMillis: Long,
) {
    /**
     * The application context is used for permission checks, availability resolution and
     * connectGatt, so none of them depend on the lifetime of the context that was passed in.
     */
    private val appContext = context.applicationContext
    @Volatile private var activeGatt: BluetoothGatt? = null
    @Volatile private var commandCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var fileListCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var dataCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var statusCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * The two notify flags and remoteFileSessionPrepared only gate isRemoteFileAccessReady.
     */
    @Volatile private var statusNotifyEnabled = false
    @Volatile private var dataNotifyEnabled = false
    @Volatile private var remoteFileSessionPrepared = false
    /**
     * Seeded with the availability at construction; refreshAvailability overwrites it with a fresh
     * resolution.
     */
    private val _availabilityNotice = MutableStateFlow(resolveAvailability())
    /**
     * The same callback object is passed to every connectGatt call.
     */
    private val gattCallback = object : BluetoothGattCallback() {}

    // Writes the device settings JSON to the command characteristic and waits,
    // within the control timeout, for the device's status reply.
    suspend fun pushDeviceSettingsJson(json: ByteArray, traceContext: BluetoothDeviceTraceContext?) {
        bindTraceContext(traceContext)
        // With no active connection this throws Disconnected before either characteristic is
        // checked.
        val gatt = requireActiveGatt()
        val cmdCharacteristic = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val statusCharacteristic = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")

            // Notifications are enabled before the write, so the device's reply can reach the app
            // at all.
            ensureStatusNotification(gatt, statusCharacteristic)
            // The channel is installed before the write, so a reply that arrives right after
            // writing already has a receiver.
            val statusChannel = installStatusChannel()
            try {
                logCommand("PUSH_DEVICE_SETTINGS begin bytes=${json.size}", traceContext)
                writeCharacteristic(cmdCharacteristic, json)
                // If no ack, error or disconnect arrives in time, withTimeout throws
                // TimeoutCancellationException, and the finally block still runs.
                withTimeout(controlTimeoutMillis) {
                    while (true) {
                        // Any other status event is ignored and the loop waits for the next one.
                        when (val status = statusChannel.receive()) {
                            BluetoothStatusEvent.AckReceived -> {
                                logCommand("PUSH_DEVICE_SETTINGS done", traceContext)
                                // Exits only the timeout block; the method then returns normally
                                // after the finally block.
                                return@withTimeout
                            }
                            is BluetoothStatusEvent.Error -> throw BluetoothFileServiceException.WriteFailed("Bluetooth device rejected settings rc=${status.code}")
                            BluetoothStatusEvent.Disconnected -> throw BluetoothFileServiceException.Disconnected()
                            else -> Unit
                        }
                    }
                }
        } finally {
            // Runs on every exit path (ack, error, disconnect, timeout or a failed write), so no
            // stale channel is left for the next command.
            clearStatusChannel(statusChannel)
        }
    }

    // Writes the device time JSON to the command characteristic and waits,
    // within the control timeout, for the device's status reply.
    suspend fun updateDeviceTimeJson(
        profileJson: ByteArray,
        traceContext: BluetoothDeviceTraceContext? = null,
    ) {
        bindTraceContext(traceContext)
        val gatt = requireActiveGatt()
        val cmdCharacteristic = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val statusCharacteristic = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")

        // Same order as the settings push: notifications, then channel, then write, then a bounded
        // wait.
        ensureStatusNotification(gatt, statusCharacteristic)
        val statusChannel = installStatusChannel()
        try {
            logCommand("UPDATE_DEVICE_TIME begin bytes=${profileJson.size}", traceContext)
            writeCharacteristic(cmdCharacteristic, profileJson)
            withTimeout(controlTimeoutMillis) {
                while (true) {
                    when (val status = statusChannel.receive()) {
                        BluetoothStatusEvent.AckReceived -> {
                            logCommand("UPDATE_DEVICE_TIME done", traceContext)
                            return@withTimeout
                        }
                        is BluetoothStatusEvent.Error -> throw BluetoothFileServiceException.WriteFailed("Bluetooth device rejected time update rc=${status.code}")
                        BluetoothStatusEvent.Disconnected -> throw BluetoothFileServiceException.Disconnected()
                        else -> Unit
                    }
                }
            }
        } finally {
            // Cleared on every path, as in pushDeviceSettingsJson.
            clearStatusChannel(statusChannel)
        }
    }

    private fun refreshAvailability() {
        _availabilityNotice.value = resolveAvailability()
    }

    private fun resolveAvailability(): BluetoothAvailabilityNotice? =
        BluetoothAvailabilityResolver.resolve(appContext)

    /**
     * Below Android 12 (API 31) the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do
     * not exist, so any permission is reported as granted.
     */
    private fun hasPermission(permission: String): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    @Throws(BluetoothFileServiceException.BluetoothUnavailable::class)
    private fun ensureBluetoothReadyForScan() {
        // A null notice means Bluetooth is usable, and the function returns without throwing.
        when (val notice = resolveAvailability()) {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    notice = notice,
                    message = "Bluetooth permission is required",
                )
            }
            BluetoothAvailabilityNotice.POWERED_OFF -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    notice = notice,
                    message = "Bluetooth is turned off",
                )
            }
            BluetoothAvailabilityNotice.UNSUPPORTED -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    notice = notice,
                    message = "Bluetooth LE is unavailable on this device",
                )
            }
            null -> Unit
        }
    }

    @Throws(BluetoothFileServiceException.BluetoothUnavailable::class)
    private fun ensureScanPermissionOrThrow() {
        // On Android 12 and later, a missing BLUETOOTH_SCAN is reported as PERMISSION_REQUIRED
        // with its own message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            throw BluetoothFileServiceException.BluetoothUnavailable(
                notice = BluetoothAvailabilityNotice.PERMISSION_REQUIRED,
                message = "Bluetooth scan permission is missing",
            )
        }
    }

    /**
     * The connect permission is checked first, so a missing BLUETOOTH_CONNECT gets its specific
     * message rather than the generic one from ensureBluetoothReadyForScan.
     */
    private fun ensureConnectPermissionOrThrow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            throw BluetoothFileServiceException.BluetoothUnavailable(
                notice = BluetoothAvailabilityNotice.PERMISSION_REQUIRED,
                message = "Bluetooth connect permission is missing",
            )
        }
        // After the permission check passes, power state and LE support are still checked.
        ensureBluetoothReadyForScan()
    }

    // Opens a GATT connection to the device over the LE transport.
    @SuppressLint("MissingPermission")
    private fun connectGatt(device: BluetoothDevice): BluetoothGatt =
        device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)!!

    /**
     * True only when a connection exists, the session is prepared, all four characteristics are
     * found and both notifications are enabled; any single missing piece gives false.
     */
    private fun isRemoteFileAccessReady(): Boolean =
        activeGatt != null &&
            remoteFileSessionPrepared &&
            commandCharacteristic != null &&
            fileListCharacteristic != null &&
            dataCharacteristic != null &&
            statusCharacteristic != null &&
            statusNotifyEnabled &&
            dataNotifyEnabled

    /**
     * Used by each command so that a dropped or never-made connection throws the same Disconnected
     * error that a disconnect status event produces.
     */
    private fun requireActiveGatt(): BluetoothGatt =
        activeGatt ?: throw BluetoothFileServiceException.Disconnected()
}
