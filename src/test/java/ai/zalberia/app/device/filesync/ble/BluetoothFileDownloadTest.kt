package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.testing.device.DeviceStandIn
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Downloads through the real service: from the device stand-in, and from a test device played over
 * Robolectric's shadow GATT that can spoil frames.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothFileDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 23 bytes split at 8 bytes per frame gives three frames of 8, 8 and 7 bytes, so sequences 0
     * to 2 exist for the tamper hooks below.
     */
    private val file = ByteArray(23) { (it * 7 + 1).toByte() }
    private lateinit var bluetoothDevice: BluetoothDevice

    @Before
    fun setUp() {
        // Turning on the BLE feature, granting the scan and connect permissions and enabling the
        // shadow adapter all happen before any test builds a service, so each test starts from the
        // same radio state.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        bluetoothDevice = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    }

    private fun download(device: FileDevice): Result<ByteArray> = runBlocking {
        // Each GATT connection to this address is handed to the fake before the service uses it,
        // so the service discovers the fake's characteristics and gets its replies.
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { gatt -> device.attach(gatt) }
        val service = BluetoothFileService(app)
        service.connect(BluetoothFileVisibleDevice("ZALBERIA_FILE_EE01", bluetoothDevice.address, -50, bluetoothDevice))
        // runCatching turns a failed download into a Result, and disconnect runs either way, so a
        // test can make a second download on a fresh connection.
        runCatching { service.downloadFile("rec.wav") }.also { service.disconnect("test_done") }
    }

    @Test
    fun scansListsAndDownloadsARecordingOfTheDeviceStandIn() = runBlocking {
        val device = DeviceStandIn().start()
        try {
            val service = BluetoothFileService(app)
            service.startScan()
            // Waits at most 5 s for the first non-empty list of visible devices, and `single`
            // fails unless exactly one device is visible.
            val found = withTimeout(5_000) { service.visibleDevices.first { it.isNotEmpty() }.single() }
            assertEquals(device.fileServiceName, found.name)
            service.connect(found)
            val names = service.listFiles().files.map { it.name }
            assertEquals(device.fileNames(), names)
            assertArrayEquals(device.recording(names[0])!!.bytes(), service.downloadFile(names[0]))
            service.disconnect("test_done")
        } finally {
            device.stop()
        }
    }

    @Test
    fun frameWithBadCrc16OrWrongOffsetIsRejectedAndRetried() {
        // Byte 14 is the low byte of the CRC-16 field (op 1, flag 1, session 2, sequence 4, offset
        // 4, length 2 come first). The same change is made on every attempt, so no retry can
        // succeed.
        val badCrc = FileDevice(file) { seq, frame -> frame.also { if (seq == 1) it[14] = (it[14] + 1).toByte() } }
        assertTrue(download(badCrc).exceptionOrNull() is BluetoothFileServiceException.V2ChunkCrcMismatch)
        // Three starts means one first attempt plus two retries before the CRC error reaches the
        // caller.
        assertEquals(3, badCrc.starts)

        // Byte 8 is the low byte of the offset field, so frame 2 claims offset 17 instead of 16.
        val wrongOffset = FileDevice(file) { seq, frame -> frame.also { if (seq == 2) it[8] = (it[8] + 1).toByte() } }
        assertTrue(download(wrongOffset).exceptionOrNull() is BluetoothFileServiceException.V2OffsetMismatch)
        assertEquals(3, wrongOffset.starts)
    }

    @Test
    fun fileCrc32MismatchAndMissingFileFailWithoutRetry() {
        // The wrong CRC-32 goes into both META and END, while every frame stays intact.
        val badCrc32 = FileDevice(file, fileCrc32 = 1L)
        val error = download(badCrc32).exceptionOrNull()
        assertTrue(error is BluetoothFileServiceException.InvalidPayload)
        assertEquals(1, badCrc32.starts)

        // Start is answered with an ERROR packet carrying code 2 instead of any data. A single
        // start shows this error ends the download without a retry.
        val missing = FileDevice(file, errorCode = 2)
        assertTrue(download(missing).exceptionOrNull() is BluetoothFileServiceException.RemoteFileNotFound)
        assertEquals(1, missing.starts)
    }
}

/**
 * Test device: answers QUERY_CAPS_V2 and START_DOWNLOAD_V2 writes with CAPS, META, 8-byte data
 * frames and END (or an ERROR packet), passing each frame through [tamper] first.
 */
private class FileDevice(
    private val file: ByteArray,
    private val fileCrc32: Long = CRC32().apply { update(file) }.value,
    private val errorCode: Int? = null,
    private val tamper: (Int, ByteArray) -> ByteArray = { _, frame -> frame },
) {
    // Counts START_DOWNLOAD_V2 (0x11) writes, including those answered with an error.
    var starts = 0
    // The service has to be declared before the characteristics, because Kotlin runs property
    // initializers in declaration order and characteristic() adds each one to it.
    private val service = BluetoothGattService(uuid("09FF"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val command = characteristic("0BFF", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val data = characteristic("0CFF", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val status = characteristic("0DFF", BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    init {
        // The read characteristic is added to the service only. Nothing here keeps a reference to
        // it or answers reads on it.
        characteristic("0AFF", BluetoothGattCharacteristic.PROPERTY_READ)
    }

    // Puts a 16-bit short id into the Bluetooth base UUID, e.g. "0BFF" becomes
    // 00000BFF-0000-1000-8000-00805F9B34FB.
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")

    private fun characteristic(short: String, property: Int) =
        BluetoothGattCharacteristic(uuid(short), property, BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            // 0x2902 is the standard Client Characteristic Configuration descriptor, which a
            // client writes to turn notifications on.
            it.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        // Keeps the callback the service registered, so the wrapper below can pass every event on
        // to it.
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(data)
        shadow.allowCharacteristicNotification(status)
        // Every event is forwarded unchanged. A characteristic write is first acknowledged, then
        // answered with the replies from answer(), delivered in list order as notifications.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                answer(characteristic.value).forEach { (target, value) -> app.onCharacteristicChanged(gatt, target, value) }
            }
        })
        // Starts the connection. From here on, the wrapper relays every callback to the service.
        gatt.connect()
    }

    private fun answer(commandBytes: ByteArray): List<Pair<BluetoothGattCharacteristic, ByteArray>> =
        when (commandBytes[0].toInt()) {
            // CAPS in reply to QUERY_CAPS_V2. The last two 2-byte fields give a maximum chunk of
            // 64 and a window of 1, in the layout the parsing test reads as 512 and 4.
            0x17 -> listOf(status to packet(0x85) { write(1); write(0); write(1); le(64, 2); le(1, 2) })
            0x11 -> {
                starts++
                val error = errorCode
                if (error != null) {
                    // ERROR layout: session 7, the error code, then a detail length of 0, so no
                    // detail text follows.
                    listOf(status to packet(0x84) { le(7, 2); le(error.toLong(), 2); le(0, 2) })
                } else {
                    val chunks = file.toList().chunked(8).map { it.toByteArray() }
                    // This 20-byte META carries no accepted-prefix CRC, and its accepted offset of
                    // 0 starts the transfer at byte 0. It also gives session 7, chunk size 8,
                    // window 1, the file size and fileCrc32.
                    val meta = packet(0x81) { write(0); le(7, 2); le(8, 2); le(1, 2); le(file.size.toLong(), 4); le(fileCrc32, 4); le(0, 4) }
                    val frames = chunks.mapIndexed { seq, chunk ->
                        data to tamper(seq, packet(0x21) {
                            // Frame header (16 bytes): op, flag 0, session, sequence, offset
                            // seq*8, payload length, CRC-16 of the payload. The payload bytes
                            // follow the header.
                            write(0); le(7, 2); le(seq.toLong(), 4); le(seq * 8L, 4); le(chunk.size.toLong(), 2)
                            le(crc16(chunk).toLong(), 2); write(chunk)
                        })
                    }
                    // END repeats the chunk count (3 for 23 bytes), the size and fileCrc32, so a
                    // bad fileCrc32 appears in both META and END.
                    val end = packet(0x82) { le(7, 2); le(chunks.size.toLong(), 4); le(file.size.toLong(), 4); le(fileCrc32, 4) }
                    // Order matters: META and END go out on the status characteristic, and the
                    // frames between them go out on the data characteristic.
                    listOf(status to meta) + frames + (status to end)
                }
            }
            else -> emptyList()
        }

    private fun packet(op: Int, body: ByteArrayOutputStream.() -> Unit) =
        ByteArrayOutputStream().apply { write(op); body() }.toByteArray()

    // Writes `size` bytes low byte first and drops the bits above them, e.g. le(0x0102, 2) writes
    // 0x02, 0x01.
    private fun ByteArrayOutputStream.le(value: Long, size: Int) = repeat(size) { write((value shr (8 * it)).toInt() and 0xFF) }

    // Lets Int literals such as le(7, 2) resolve without a Long suffix.
    private fun ByteArrayOutputStream.le(value: Int, size: Int) = le(value.toLong(), size)

    /** CRC-16/CCITT-FALSE, bit by bit. */
    private fun crc16(bytes: ByteArray): Int {
        // The initial value is 0xFFFF, and nothing is XORed into the result at the end.
        var crc = 0xFFFF
        for (b in bytes) {
            for (bit in 7 downTo 0) {
                // Compares the register's top bit with the next data bit, taken most significant
                // bit first.
                val top = ((crc shr 15) and 1) xor ((b.toInt() shr bit) and 1)
                // Shifts the register left, masks it back to 16 bits, and XORs in the polynomial
                // 0x1021 when the two bits differed.
                crc = ((crc shl 1) and 0xFFFF) xor (if (top != 0) 0x1021 else 0)
            }
        }
        return crc
    }
}
