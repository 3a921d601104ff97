/*
 * Declares the Room database at schema version 6 over six entity tables and exposes one DAO per
 * table, each generated by Room. Version 6 is the end version of MIGRATION_5_6, so a file at
 * version 5 opens only if that migration is registered where the database is built. exportSchema
 * writes each version's schema to a file for migration checks.
 */
package ai.zalberia.app.core.database

import ai.zalberia.app.core.database.dao.ContentDao
import ai.zalberia.app.core.database.dao.DeviceAudioProcessingTaskDao
import ai.zalberia.app.core.database.dao.DeviceFileSyncRecordDao
import ai.zalberia.app.core.database.dao.FileStorageDao
import ai.zalberia.app.core.database.dao.FolderDao
import ai.zalberia.app.core.database.dao.SyncStateDao
import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.DeviceAudioProcessingTaskEntity
import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity
import ai.zalberia.app.core.database.entity.FileStorageEntity
import ai.zalberia.app.core.database.entity.FolderEntity
import ai.zalberia.app.core.database.entity.SyncStateEntity
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        FolderEntity::class,
        ContentEntity::class,
        FileStorageEntity::class,
        DeviceFileSyncRecordEntity::class,
        DeviceAudioProcessingTaskEntity::class,
        SyncStateEntity::class
    ],
    version = 6,
    exportSchema = true
)
abstract class ZalberiaDatabase : RoomDatabase() {
    abstract fun contentDao(): ContentDao
    abstract fun deviceAudioProcessingTaskDao(): DeviceAudioProcessingTaskDao
    abstract fun deviceFileSyncRecordDao(): DeviceFileSyncRecordDao
    abstract fun fileStorageDao(): FileStorageDao
    abstract fun folderDao(): FolderDao
    abstract fun syncStateDao(): SyncStateDao
}
