/*
 * Upgrades the schema from version 5 to 6 by adding three nullable columns to
 * device_file_sync_records; existing rows get NULL in each.
 */
package ai.zalberia.app.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // No NOT NULL or default is given, so older rows read back as NULL and the entity fields
        // must be nullable to pass Room's schema check.
        database.execSQL("ALTER TABLE device_file_sync_records\nADD COLUMN remoteSourceDeletedAtEpochMs INTEGER")
        database.execSQL("ALTER TABLE device_file_sync_records\nADD COLUMN remoteSourceDeleteAttemptedAtEpochMs INTEGER")
        database.execSQL("ALTER TABLE device_file_sync_records\nADD COLUMN remoteSourceDeleteLastError TEXT")
    }
}
