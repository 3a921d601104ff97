/*
 * Saves, reloads and deletes the bytes of a download recovery seed, one file per user, device and
 * record under the app's private files directory. persistSeed writes the bytes, loadSeed reads
 * them back and pairs them with the caller's remote file name, and clearSeed removes the file. All
 * three run on the IO dispatcher and share the path built by seedFile.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.ble.BluetoothFileDownloadRecoverySeed
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class DeviceFileDownloadRecoveryStore(
    context: Context,
) {
    private val appContext = context.applicationContext

    suspend fun loadSeed(
        userId: String,
        deviceId: String,
        recordId: String,
        remoteFileName: String,
    ): BluetoothFileDownloadRecoverySeed? = withContext(Dispatchers.IO) {
        val file = seedFile(userId, deviceId, recordId)
        if (!file.exists()) {
            return@withContext null
        }
        // An unreadable or empty seed file is discarded.
        val data = runCatching { file.readBytes() }.getOrElse {
            runCatching { file.delete() }
            return@withContext null
        }
        if (data.isEmpty()) {
            runCatching { file.delete() }
            return@withContext null
        }
        // Only the bytes are stored on disk, so the file name comes from the caller.
        BluetoothFileDownloadRecoverySeed(
            fileName = remoteFileName,
            data = data,
        )
    }

    suspend fun persistSeed(
        userId: String,
        deviceId: String,
        recordId: String,
        seed: BluetoothFileDownloadRecoverySeed,
    ) = withContext(Dispatchers.IO) {
        val file = seedFile(userId, deviceId, recordId)
        file.parentFile?.mkdirs()
        // This replaces any earlier seed for the same record, and write errors reach the caller,
        // unlike read errors in loadSeed.
        file.writeBytes(seed.data)
    }

    suspend fun clearSeed(
        userId: String,
        deviceId: String,
        recordId: String,
    ) = withContext(Dispatchers.IO) {
        val file = seedFile(userId, deviceId, recordId)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun seedFile(
        userId: String,
        deviceId: String,
        recordId: String,
    ): File {
        return File(
            appContext.filesDir,
            "device-sync/$userId/$deviceId/download-recovery/$recordId.seed",
        )
    }
}
