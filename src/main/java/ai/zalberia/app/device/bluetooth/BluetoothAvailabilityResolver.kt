/*
 * Decides whether Bluetooth LE features can be used right now. It returns a notice for the first
 * problem that blocks them, or null when nothing does. Checks run in a fixed order: LE hardware,
 * then adapter presence, then whether the adapter is on, then runtime permissions, which differ by
 * API level.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.filesync.ble.BluetoothAvailabilityNotice
import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BluetoothAvailabilityResolver {
    /**
     * The first failing check wins, so a device with Bluetooth off reports POWERED_OFF even when
     * permissions are also missing.
     */
    fun resolve(context: Context): BluetoothAvailabilityNotice? {
        val applicationContext = context.applicationContext
        if (!applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothAvailabilityNotice.UNSUPPORTED
        }

        val bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A missing Bluetooth service or a null adapter is reported the same way as absent LE
        // hardware.
        val adapter = bluetoothManager?.adapter ?: return BluetoothAvailabilityNotice.UNSUPPORTED
        if (!adapter.isEnabled) {
            return BluetoothAvailabilityNotice.POWERED_OFF
        }

        // From API 31 on, both scan and connect permissions are needed, and lacking either yields
        // PERMISSION_REQUIRED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scanGranted = hasPermission(applicationContext, Manifest.permission.BLUETOOTH_SCAN)
            val connectGranted = hasPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT)
            if (!scanGranted || !connectGranted) {
                return BluetoothAvailabilityNotice.PERMISSION_REQUIRED
            }
            return null
        }

        // Below API 31, fine location is the only permission checked.
        return if (hasPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            null
        } else {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED
        }
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
