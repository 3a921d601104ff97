// Stand-in for the Zalberia recording device: its Bluetooth LE radio under Robolectric. It
// advertises twice, as ZALBERIA_<suffix> (BluFi service ffff) and as ZALBERIA_FILE_<suffix> (file
// service 09ff), by handing scan results to the phone's running scans every 100 ms, and takes
// every GATT connection the phone opens to it (one DeviceGattLink each).
package ai.zalberia.app.testing.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal class DeviceBluetooth(private val device: DeviceStandIn) {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    private val bluetoothDevice = adapter.getRemoteDevice(device.hardwareId.uppercase())
    private val links = CopyOnWriteArrayList<DeviceGattLink>()
    private val advertisements = listOf(
        advertisement(device.bluFiName, DeviceGattLink.BLUFI_SERVICE),
        advertisement(device.fileServiceName, DeviceGattLink.FILE_SERVICE),
    )

    fun start() {
        shadowOf(bluetoothDevice).setName(device.bluFiName)
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(::accept)
        device.radio.scheduleWithFixedDelay({ runCatching { advertise() } }, 0, 100, TimeUnit.MILLISECONDS)
    }

    fun dropAll() = links.forEach { it.drop() }

    /** Switched off: open links drop, new connection attempts find nobody. */
    fun stop() {
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(null)
        dropAll()
    }

    private fun accept(gatt: BluetoothGatt) {
        if (!device.bleEnabled) {
            // Nobody answers: the connection attempt fails as Android reports it (GATT_ERROR 133).
            val app = shadowOf(gatt).gattCallback
            runCatching { device.radio.execute { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) } }
            return
        }
        links += DeviceGattLink(device, gatt, shadowOf(gatt).gattCallback) { links.remove(it) }.also { it.attach() }
    }

    private fun advertise() {
        if (!device.bleEnabled || !adapter.isEnabled) return
        val scanner = adapter.bluetoothLeScanner ?: return
        for (scan in ArrayList(shadowOf(scanner).activeScans)) {
            val callback = scan.scanCallback() ?: continue
            for (record in advertisements) {
                val result = ScanResult(bluetoothDevice, 1, 1, 0, 0xFF, 127, -48, 0, record, SystemClock.elapsedRealtimeNanos())
                val filters = scan.scanFilters().orEmpty()
                if (filters.isEmpty() || filters.any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    /** Advertising data: flags, one 16-bit service UUID, the complete local name. */
    private fun advertisement(name: String, service: UUID): ScanRecord {
        val nameBytes = name.toByteArray()
        val short = (service.mostSignificantBits shr 32).toInt()
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03, short.toByte(), (short shr 8).toByte()) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanRecord.parseFromBytes(bytes)
    }
}
