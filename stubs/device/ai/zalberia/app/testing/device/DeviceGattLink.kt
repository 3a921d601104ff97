// Stand-in for the Zalberia recording device: one GATT connection from the phone, played over
// Robolectric's shadow GATT. The device offers two services. BluFi (ffff: write ff01, notify ff02,
// frames [type][more][chunk…]): configure 0x01 and status request 0x02 in; configure result 0x81,
// station status 0x82 (JSON), custom data 0x83 (its identity JSON) out. The file/control service
// (09ff): file list 0aff (read), command 0bff (write), data 0cff and status 0dff (notify), device
// state 0eff (read). Commands: 03 LIST_FILES, 04 DOWNLOAD_COMPLETED, 05 STOP_DOWNLOAD,
// 06 PUSH_SETTINGS, 07 GET_DEVICE_STATE, 08 UPDATE_TIME, 09 END_TRANSFER, 17 QUERY_CAPS_V2,
// 11 START_DOWNLOAD_V2; status [code][text] (03 ok, 04 error) and V2 packets on 0dff, data frames
// [21, flags, session, seq, offset, len, crc16, payload] on 0cff. Every callback reaches the app on
// the device's radio thread, in order.
package ai.zalberia.app.testing.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

internal class DeviceGattLink(
    private val device: DeviceStandIn,
    private val gatt: BluetoothGatt,
    private val app: BluetoothGattCallback,
    private val onClosed: (DeviceGattLink) -> Unit,
) : BluetoothGattCallback() {
    private val shadow = shadowOf(gatt)
    private val blufiService = BluetoothGattService(BLUFI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val blufiWrite = characteristic(blufiService, "ff01", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val blufiNotify = characteristic(blufiService, "ff02", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val fileService = BluetoothGattService(FILE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val fileList = characteristic(fileService, "0AFF", BluetoothGattCharacteristic.PROPERTY_READ)
    private val command = characteristic(fileService, "0BFF", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val data = characteristic(fileService, "0CFF", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val status = characteristic(fileService, "0DFF", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val deviceState = characteristic(fileService, "0EFF", BluetoothGattCharacteristic.PROPERTY_READ)

    @Volatile private var connected = false
    @Volatile private var mtu = 23
    // Touched on the radio thread only.
    private val subscribed = HashSet<UUID>()
    private val blufiMessage = ByteArrayOutputStream()
    private var lastEndReason = -1
    private var stream: Stream? = null

    private class Stream(val session: Int, val file: ByteArray, var offset: Int, val chunk: Int, val dropAfter: Int?) {
        var seq = 0
        var sent = 0
    }

    fun attach() {
        shadow.addDiscoverableService(blufiService)
        shadow.addDiscoverableService(fileService)
        listOf(blufiNotify, data, status).forEach(shadow::allowCharacteristicNotification)
        shadow.setGattCallback(this)
        post { gatt.connect() }
    }

    /** The device ends the link (out of range, powered off). */
    fun drop() = post {
        stream = null
        if (connected) shadow.notifyDisconnection(gatt.device.address)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val up = newState == BluetoothProfile.STATE_CONNECTED
        connected = up
        if (!up) onClosed(this)
        post {
            if (!up) stream = null
            app.onConnectionStateChange(gatt, status, newState)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = post { app.onServicesDiscovered(gatt, status) }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val agreed = mtu.coerceIn(23, MAX_MTU)
        this.mtu = agreed
        post { app.onMtuChanged(gatt, agreed, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val on = descriptor.value?.firstOrNull()?.let { it.toInt() != 0 } == true
        val uuid = descriptor.characteristic.uuid
        post {
            if (on) subscribed += uuid else subscribed -= uuid
            app.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) = post { app.onCharacteristicRead(gatt, characteristic, value, status) }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val written = characteristic.value?.copyOf() ?: ByteArray(0)
        post {
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (written.isEmpty()) return@post
            when (characteristic) {
                blufiWrite -> blufiFrame(written)
                command -> handleCommand(written)
            }
        }
    }

    private fun blufiFrame(frame: ByteArray) {
        if (frame.size < 2) return
        blufiMessage.write(frame, 2, frame.size - 2)
        if (frame[1].toInt() != 0) return
        val message = blufiMessage.toByteArray().also { blufiMessage.reset() }
        when (frame[0].toInt() and 0xFF) {
            0x01 -> configureWifi(message)
            0x02 -> blufiSend(0x82, stationStatus().toString().toByteArray())
            else -> blufiSend(0x84, byteArrayOf(4))
        }
    }

    private fun configureWifi(message: ByteArray) {
        // [opMode][ssidLength][ssid][password]
        val ssidLength = message.getOrNull(1)?.toInt()?.and(0xFF)
        if (ssidLength == null || message.size < 2 + ssidLength) return blufiSend(0x81, byteArrayOf(1))
        val ssid = String(message, 2, ssidLength)
        val password = String(message, 2 + ssidLength, message.size - 2 - ssidLength)
        blufiSend(0x81, byteArrayOf(0))
        lastEndReason = device.joinWifi(ssid, password) ?: -1
        if (lastEndReason == -1) {
            val identity = JSONObject().put("macAddress", device.hardwareId).put("clientId", device.clientId)
                .put("application", JSONObject().put("name", "zalberia-recorder").put("version", "1.0.0-stand-in"))
                .put("board", JSONObject().put("mac", device.hardwareId).put("name", device.bluFiName).put("type", "esp32s3"))
            blufiSend(0x83, identity.toString().toByteArray())
        }
        blufiSend(0x82, stationStatus().toString().toByteArray())
    }

    /** Read by the app as: softap_ssid the device's MAC, sta_ssid its client id, sta_bssid its IP. */
    private fun stationStatus(): JSONObject = JSONObject()
        .put("sta_conn_status", if (device.stationSsid != null) 0 else 1)
        .put("end_reason", lastEndReason).put("rssi", -52)
        .put("softap_ssid", device.hardwareId).put("sta_ssid", device.clientId).put("sta_bssid", "127.0.0.1")

    private fun blufiSend(type: Int, payload: ByteArray) {
        val chunk = mtu - 3 - 2
        var offset = 0
        do {
            val end = minOf(payload.size, offset + chunk)
            notify(blufiNotify, byteArrayOf(type.toByte(), if (end < payload.size) 1 else 0) + payload.copyOfRange(offset, end))
            offset = end
        } while (offset < payload.size)
    }

    private fun handleCommand(bytes: ByteArray) {
        val json = { runCatching { JSONObject(String(bytes, 1, bytes.size - 1)) }.getOrNull() }
        when (bytes[0].toInt() and 0xFF) {
            0x03 -> listFiles()
            0x04 -> {
                val name = String(bytes, 2, (bytes.getOrNull(1)?.toInt()?.and(0xFF) ?: 0).coerceAtMost(bytes.size - 2))
                when (device.completeDownload(name)) {
                    DeviceStandIn.Outcome.DONE -> statusText(3, "DELETED")
                    DeviceStandIn.Outcome.NOT_FOUND -> statusText(4, "file not found")
                    DeviceStandIn.Outcome.LOCKED -> statusText(4, "file being written")
                }
            }
            0x05 -> stream = null
            0x06 -> json()?.optJSONObject("settings")?.let { device.applySettings(it); statusText(3, "OK") }
                ?: statusText(4, "invalid settings")
            0x07 -> {
                val state = device.stateJson(withSettings = true).toString().toByteArray()
                deviceState.setValue(state)
                statusText(3, "STATE_META|${state.size}")
            }
            0x08 -> json()?.optJSONObject("time")?.takeIf { it.has("timestamp_ms") }?.let { time ->
                val zone = time.optString("timezone").ifBlank { null }
                device.setClock(time.getLong("timestamp_ms"), time.optInt("timezone_offset_minutes"), zone)
                statusText(3, "OK")
            } ?: statusText(4, "invalid time")
            0x09 -> {
                device.endTransfer()
                statusText(3, "OK")
            }
            0x17 -> notify(status, packet(0x85) { write(2); write(0); write(0x05); le(MAX_CHUNK, 2); le(8, 2) })
            0x11 -> startDownload(bytes)
            else -> statusText(4, "unsupported command")
        }
    }

    /** The names, one a line, as many as fit one 512-byte read; LIST_META|offset|returned|total|hasMore. */
    private fun listFiles() {
        val names = device.fileNames()
        val shown = ArrayList<String>()
        var size = 0
        for (name in names) {
            size += name.toByteArray().size + 1
            if (size > 512) break
            shown += name
        }
        fileList.setValue(shown.joinToString("\n").toByteArray())
        statusText(3, "LIST_META|0|${shown.size}|${names.size}|${if (shown.size < names.size) 1 else 0}")
    }

    /** [11, resume, chunk u16, window u16, offset u32, prefixCrc32 u32, nameLen, name]. */
    private fun startDownload(bytes: ByteArray) {
        val session = device.nextSession()
        if (bytes.size < 15 || bytes.size < 15 + (bytes[14].toInt() and 0xFF)) return error(session, 1, "bad request")
        val recording = device.recording(String(bytes, 15, bytes[14].toInt() and 0xFF))
            ?: return error(session, 2, "file not found")
        if (recording.locked) return error(session, 14, "file being written")
        val file = recording.bytes()
        val resume = bytes[1].toInt() and 1 != 0
        val offset = le(bytes, 6, 4).toInt()
        val accepted = if (resume && offset in 1..file.size && crc32(file, offset) == le(bytes, 10, 4)) offset else 0
        val chunk = minOf(le(bytes, 2, 2).toInt().takeIf { it > 0 } ?: MAX_CHUNK, MAX_CHUNK, mtu - 3 - 16)
        val window = le(bytes, 4, 2).toInt().coerceIn(1, 8)
        notify(
            status,
            packet(0x81) {
                write(if (resume && accepted == 0) 2 else 0); le(session, 2); le(chunk, 2); le(window, 2)
                le(file.size, 4); le(crc32(file, file.size), 4); le(accepted, 4); le(crc32(file, accepted), 4)
            },
        )
        stream = Stream(session, file, accepted, chunk, device.takeDrop())
        post(::pump)
    }

    /** Sends a few frames, then lets other radio work run (a STOP, a disconnect) before the next few. */
    private fun pump() {
        val s = stream ?: return
        repeat(8) {
            if (stream !== s) return
            if (s.offset >= s.file.size) {
                stream = null
                val crc = crc32(s.file, s.file.size)
                notify(status, packet(0x82) { le(s.session, 2); le(s.seq, 4); le(s.file.size, 4); le(crc, 4) })
                return
            }
            if (s.dropAfter != null && s.sent >= s.dropAfter) {
                drop()
                return
            }
            val payload = s.file.copyOfRange(s.offset, minOf(s.file.size, s.offset + s.chunk))
            val frame = packet(0x21) {
                write(0); le(s.session, 2); le(s.seq, 4); le(s.offset, 4)
                le(payload.size, 2); le(crc16(payload), 2); write(payload)
            }
            if (!notify(data, frame)) return
            s.seq++
            s.offset += payload.size
            s.sent += payload.size
        }
        post(::pump)
    }

    private fun error(session: Int, code: Int, detail: String) {
        val text = detail.toByteArray()
        notify(status, packet(0x84) { le(session, 2); le(code, 2); le(text.size, 2); write(text) })
    }

    private fun statusText(code: Int, text: String) {
        notify(status, byteArrayOf(code.toByte()) + text.toByteArray())
    }

    /** A notification reaches the app only on a live link whose CCCD the app switched on. */
    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (!connected || shadow.isClosed || characteristic.uuid !in subscribed) return false
        characteristic.setValue(value)
        app.onCharacteristicChanged(gatt, characteristic, value.copyOf())
        return true
    }

    private fun post(block: () -> Unit) {
        runCatching { device.radio.execute(block) }
    }

    private fun characteristic(service: BluetoothGattService, short: String, property: Int) =
        BluetoothGattCharacteristic(uuid16(short), property, PERMISSIONS).also {
            // Never null, or the shadow's read would answer nothing.
            it.setValue(ByteArray(0))
            if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                it.addDescriptor(BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            service.addCharacteristic(it)
        }

    private fun packet(op: Int, body: ByteArrayOutputStream.() -> Unit) =
        ByteArrayOutputStream().apply { write(op); body() }.toByteArray()

    private fun ByteArrayOutputStream.le(value: Number, size: Int) =
        repeat(size) { write((value.toLong() shr (8 * it)).toInt() and 0xFF) }

    private fun le(bytes: ByteArray, at: Int, size: Int): Long =
        (0 until size).fold(0L) { acc, i -> acc or ((bytes[at + i].toLong() and 0xFF) shl (8 * i)) }

    private fun crc32(bytes: ByteArray, length: Int): Long = CRC32().apply { update(bytes, 0, length) }.value

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF). */
    private fun crc16(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF }
        }
        return crc
    }

    companion object {
        val BLUFI_SERVICE: UUID = uuid16("ffff")
        val FILE_SERVICE: UUID = uuid16("09FF")
        private const val MAX_MTU = 517
        private const val MAX_CHUNK = 512
        private const val PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE

        private fun uuid16(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")
    }
}
