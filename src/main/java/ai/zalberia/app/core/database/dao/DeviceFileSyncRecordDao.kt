/*
 * Tracks files imported from devices, one row per import, with the newest import listed first.
 * Rows can be read per user or per device, once or as a Flow. The device plus remote file name
 * lookup finds the latest import of a given file, and upsert writes back the whole row, including
 * the remote delete columns added in version 6.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceFileSyncRecordDao {
    @Query("SELECT * FROM device_file_sync_records WHERE userId = :userId ORDER BY importedAtEpochMs DESC")
    fun observeByUserId(userId: String): Flow<List<DeviceFileSyncRecordEntity>>

    @Query("SELECT * FROM device_file_sync_records WHERE userId = :userId ORDER BY importedAtEpochMs DESC")
    suspend fun listByUserId(userId: String): List<DeviceFileSyncRecordEntity>

    /**
     * Filters by device only, so rows from every user on that device are returned.
     */
    @Query("SELECT * FROM device_file_sync_records WHERE deviceId = :deviceId ORDER BY importedAtEpochMs DESC")
    suspend fun listByDeviceId(deviceId: String): List<DeviceFileSyncRecordEntity>

    @Query("SELECT * FROM device_file_sync_records WHERE deviceId = :deviceId ORDER BY importedAtEpochMs DESC")
    fun observeByDeviceId(deviceId: String): Flow<List<DeviceFileSyncRecordEntity>>

    @Query("SELECT * FROM device_file_sync_records WHERE id = :recordId LIMIT 1")
    suspend fun getById(recordId: String): DeviceFileSyncRecordEntity?

    @Query(
        "SELECT * FROM device_file_sync_records " +
            "WHERE deviceId = :deviceId AND remoteFileName = :remoteFileName " +
            "ORDER BY importedAtEpochMs DESC LIMIT 1"
    )
    /**
     * Several imports may share a device and remote name; only the most recently imported one
     * comes back, or null if none.
     */
    suspend fun getByDeviceAndRemoteFile(
        deviceId: String,
        remoteFileName: String
    ): DeviceFileSyncRecordEntity?

    @Upsert
    suspend fun upsert(item: DeviceFileSyncRecordEntity)

    /**
     * Upsert replaces every column of a matching row, so callers should pass a full row read
     * earlier.
     */
    @Upsert
    suspend fun upsertAll(items: List<DeviceFileSyncRecordEntity>)
}
