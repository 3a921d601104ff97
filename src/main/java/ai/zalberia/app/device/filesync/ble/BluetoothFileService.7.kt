/*
 * Sends one-byte control commands to a Bluetooth LE device and reads the replies. Each public call
 * binds the trace context, requires an active GATT connection and the characteristics it needs,
 * turns on status notifications, and installs a status channel before writing the command. The
 * channel is always cleared in a finally block. Device settings are read from the same device
 * state snapshot. Every wait on the device is bounded by controlTimeoutMillis.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class BluetoothFileService(
    private val context: Context,
    private val controlTimeoutMillis: Long,
) {
    /**
     * Each command is written as a one-byte array to the command characteristic.
     */
    private companion object {
        const val CMD_END_TRANSFER: Byte = 0x09
        const val CMD_GET_DEVICE_STATE: Byte = 0x07.toByte()
    }

    /**
     * The characteristic fields are volatile, so each method reads each one once into a local and
     * fails fast if it is null.
     */
    @Volatile
    private var commandCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var statusCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var deviceStateCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Returns an empty array when there is no usable seed. A seed is used only if its fileName
     * matches exactly and its data is non-empty, and a copy is returned so changes to the result
     * never touch the seed's array.
     */
    private fun resolveInitialRecoverySeed(
        fileName: String,
        resumeSeed: BluetoothFileDownloadRecoverySeed?,
        traceContext: BluetoothDeviceTraceContext?,
    ): ByteArray {
        if (resumeSeed == null) {
            return ByteArray(0)
        }
        if (resumeSeed.fileName != fileName) {
            logCommand(
                "download v2 resume seed ignored file=$fileName seedFile=${resumeSeed.fileName}",
                traceContext
            )
            return ByteArray(0)
        }
        if (resumeSeed.data.isEmpty()) {
            return ByteArray(0)
        }
        logCommand(
            "download v2 resume seed loaded file=$fileName bytes=${resumeSeed.data.size}",
            traceContext
        )
        return resumeSeed.data.copyOf()
    }

    suspend fun fetchDeviceStateJson(
        traceContext: BluetoothDeviceTraceContext? = null,
    ): String {
        bindTraceContext(traceContext)
        val activeGatt = requireActiveGatt()
        val command = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val status = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")
        val deviceState = deviceStateCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth device state characteristic is missing")
        ensureStatusNotification(activeGatt, status)
        // The channel is installed before the command write, so replies sent after the write are
        // collected.
        val channel = installStatusChannel()

        try {
            logCommand("GET_DEVICE_STATE begin", traceContext)
            writeCharacteristic(command, byteArrayOf(CMD_GET_DEVICE_STATE))

            // Set by the payload reader when the device announces a payload size.
            var declaredType: Int? = null
            // The timeout covers the whole payload assembly. If it expires, withTimeout throws and
            // the finally block still clears the channel.
            val payload = withTimeout(controlTimeoutMillis) {
                assembleDeviceStateJsonPayload(channel, deviceState, traceContext) { announced ->
                    declaredType = announced
                }
            }
            // An empty payload is an error only if the reader announced a positive value. If
            // nothing was announced (null counts as 0), or 0 was announced, the method returns an
            // empty string.
            if (payload.isEmpty() && (declaredType ?: 0) > 0) {
                throw BluetoothFileServiceException.DeviceError("Empty device state payload")
            }

            logCommand("GET_DEVICE_STATE completed bytes=${payload.size}", traceContext)
            return String(payload, StandardCharsets.UTF_8)
        } finally {
            clearStatusChannel(channel)
        }
    }

    suspend fun fetchDeviceSettingsJson(
        traceContext: BluetoothDeviceTraceContext? = null,
    ): String {
        bindTraceContext(traceContext)
        logCommand(
            "GET_DEVICE_SETTINGS rerouted through device state snapshot",
            traceContext
        )
        // The whole state JSON is returned, not just its settings object. An empty or non-object
        // payload makes JSONObject throw JSONException before the settings check.
        val fetchDeviceStateJson = fetchDeviceStateJson(traceContext)
        if (JSONObject(fetchDeviceStateJson).optJSONObject("settings") == null) {
            throw BluetoothFileServiceException.DeviceError("Device settings are unavailable in device state payload")
        }
        return fetchDeviceStateJson
    }

    /**
     * Uses only the command and status characteristics and returns once awaitAckStatus completes
     * within the timeout.
     */
    suspend fun endTransfer(traceContext: BluetoothDeviceTraceContext? = null) {
        bindTraceContext(traceContext)
        val activeGatt = requireActiveGatt()
        val command = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val status = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")
        ensureStatusNotification(activeGatt, status)
        val channel = installStatusChannel()

        try {
            logCommand("END_TRANSFER begin", traceContext)
            writeCharacteristic(command, byteArrayOf(CMD_END_TRANSFER))
            withTimeout(controlTimeoutMillis) {
                channel.awaitAckStatus(traceContext)
            }
        } finally {
            clearStatusChannel(channel)
        }
    }
}
