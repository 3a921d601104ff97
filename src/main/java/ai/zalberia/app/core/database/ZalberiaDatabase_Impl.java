/*
 * Defines the Room database for the app's content library, with six tables: contents, folders,
 * file storage records, per-user sync state, device file sync records and device audio processing
 * tasks. createOpenDelegate supplies an anonymous delegate that Room uses on the first connection.
 * It creates every table and index, records the identity hash in room_master_table, starts
 * invalidation tracking on each open, and checks that the tables on disk match the expected
 * columns and indexes. The class also lists the tables for change tracking and clearing, and
 * reports each DAO's required converters. Each DAO accessor lazily builds one implementation bound
 * to this database, guarded by double-checked locking.
 */
package ai.zalberia.app.core.database;

import ai.zalberia.app.core.database.dao.ContentDao;
import ai.zalberia.app.core.database.dao.ContentDao_Impl;
import ai.zalberia.app.core.database.dao.DeviceAudioProcessingTaskDao;
import ai.zalberia.app.core.database.dao.DeviceAudioProcessingTaskDao_Impl;
import ai.zalberia.app.core.database.dao.DeviceFileSyncRecordDao;
import ai.zalberia.app.core.database.dao.DeviceFileSyncRecordDao_Impl;
import ai.zalberia.app.core.database.dao.FileStorageDao;
import ai.zalberia.app.core.database.dao.FileStorageDao_Impl;
import ai.zalberia.app.core.database.dao.FolderDao;
import ai.zalberia.app.core.database.dao.FolderDao_Impl;
import ai.zalberia.app.core.database.dao.SyncStateDao;
import ai.zalberia.app.core.database.dao.SyncStateDao_Impl;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class, which Room instantiates in place of the abstract ZalberiaDatabase. Each
 * DAO field below starts null and is filled at most once by its accessor, so every caller of an
 * accessor shares the same DAO instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ZalberiaDatabase_Impl extends ZalberiaDatabase {
  // Volatile so that an instance assigned inside the synchronized block in contentDao() is fully
  // visible to threads that read it on the unlocked fast path.
  private volatile ContentDao _contentDao;

  // Same lazy, volatile single-instance rule as _contentDao; only folderDao() writes it.
  private volatile FolderDao _folderDao;

  // Written only by fileStorageDao(), under the lock on this database object.
  private volatile FileStorageDao _fileStorageDao;

  // Written only by syncStateDao(), under the lock on this database object.
  private volatile SyncStateDao _syncStateDao;

  // Written only by deviceFileSyncRecordDao(), under the lock on this database object.
  private volatile DeviceFileSyncRecordDao _deviceFileSyncRecordDao;

  // Written only by deviceAudioProcessingTaskDao(), under the lock on this database object.
  private volatile DeviceAudioProcessingTaskDao _deviceAudioProcessingTaskDao;

  // Builds the callbacks Room runs when it opens, creates, migrates or validates the database
  // file. The first hash string passed here must equal the one that createAllTables writes into
  // room_master_table, and the first argument is the delegate's version number.
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(6, "d2f0ebddb6daf141fb4cd0d40f753fe2", "5a80c05703d3e9bcdbc8de349860efc6") {
      // Runs on an empty database. Every statement uses IF NOT EXISTS, so a repeated run leaves
      // existing tables and rows alone. Each index is created right after its table because CREATE
      // INDEX fails if the table is missing. The table and index definitions must stay identical
      // to the expectations in onValidateSchema, or opening an existing file will fail validation.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The primary key is a TEXT id, so row ids come from the caller and SQLite does not assign
        // them. Columns declared NOT NULL (userId, source, contentType, syncStatus,
        // processingStatus, isInLatestSummary, createdAtEpochMs, updatedAtEpochMs) reject an
        // insert that leaves them null. All other columns may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contents` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `serverContentId` TEXT, `title` TEXT, `extractedText` TEXT, `rawTextContent` TEXT, `polishedText` TEXT, `indexSummary` TEXT, `indexEntryMarkdown` TEXT, `source` TEXT NOT NULL, `contentType` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `processingStage` TEXT, `processingStatus` TEXT NOT NULL, `processingReason` TEXT, `processingProgress` REAL, `processingError` TEXT, `folderId` TEXT, `tagsJson` TEXT, `audioDurationSec` REAL, `audioFileName` TEXT, `audioFileSize` INTEGER, `imageFileName` TEXT, `imageWidth` INTEGER, `imageHeight` INTEGER, `imageFileSize` INTEGER, `localAudioPath` TEXT, `localImagePath` TEXT, `lastSyncAtEpochMs` INTEGER, `lastSummarizedAtEpochMs` INTEGER, `isInLatestSummary` INTEGER NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Non-unique index, so any number of contents rows may share a userId.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_contents_userId` ON `contents` (`userId`)");
        // Unique index on a nullable column. SQLite treats NULLs as distinct here, so many rows
        // may have no serverContentId, but any non-null value can appear in at most one row.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_contents_serverContentId` ON `contents` (`serverContentId`)");
        // Speeds lookups by folderId. No foreign key links it to folders, so a folderId naming a
        // missing folder is still accepted.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_contents_folderId` ON `contents` (`folderId`)");
        // folders has no secondary indexes; orderIndex and contentCount are nullable INTEGER
        // columns, so readers must handle null as well as zero.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `folders` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `color` TEXT, `emoji` TEXT, `orderIndex` INTEGER, `indexMarkdown` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `contentCount` INTEGER, PRIMARY KEY(`id`))");
        // Each file storage row must carry a non-null contentId and full r2Key, r2Url and r2Bucket
        // values. localPath and downloadError are the only nullable columns. No foreign key ties
        // contentId to contents, so deleting a content row leaves its storage rows in place.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `file_storages` (`id` TEXT NOT NULL, `contentId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `originalName` TEXT NOT NULL, `r2Key` TEXT NOT NULL, `r2Url` TEXT NOT NULL, `r2Bucket` TEXT NOT NULL, `uploadedAtEpochMs` INTEGER NOT NULL, `localPath` TEXT, `downloadState` TEXT NOT NULL, `downloadError` TEXT, PRIMARY KEY(`id`))");
        // Non-unique, so one content id may own several file storage rows.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_file_storages_contentId` ON `file_storages` (`contentId`)");
        // Keyed by userId, so the table holds at most one sync state row per user.
        // lastServerTimeEpochMs may be null, which allows a row that has no server time recorded.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_state` (`userId` TEXT NOT NULL, `lastServerTimeEpochMs` INTEGER, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        // Rows need id, userId, deviceId, remoteFileName, status, disposition, failureKind and
        // both timestamps. Progress, batch, content link, local path and the three remoteSource*
        // fields are optional.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_file_sync_records` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `deviceDisplayNameSnapshot` TEXT, `remoteFileName` TEXT NOT NULL, `remoteFileSizeBytes` INTEGER, `status` TEXT NOT NULL, `disposition` TEXT NOT NULL, `failureKind` TEXT NOT NULL, `failureMessage` TEXT, `progress` REAL, `batchId` TEXT, `contentId` TEXT, `localFilePath` TEXT, `remoteSourceDeletedAtEpochMs` INTEGER, `remoteSourceDeleteAttemptedAtEpochMs` INTEGER, `remoteSourceDeleteLastError` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_file_sync_records_userId` ON `device_file_sync_records` (`userId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_file_sync_records_deviceId` ON `device_file_sync_records` (`deviceId`)");
        // batchId is nullable, so rows without a batch share this index under NULL.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_file_sync_records_batchId` ON `device_file_sync_records` (`batchId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_file_sync_records_status` ON `device_file_sync_records` (`status`)");
        // Composite unique index: a given remoteFileName can be recorded at most once per
        // deviceId, while the same name on two devices is allowed. An insert that repeats an
        // existing pair violates this constraint.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_device_file_sync_records_deviceId_remoteFileName` ON `device_file_sync_records` (`deviceId`, `remoteFileName`)");
        // Unlike in contents, localAudioPath is NOT NULL here, so a task row cannot be stored
        // until a local audio path is known.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_audio_processing_tasks` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `sourceRecordId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `deviceDisplayNameSnapshot` TEXT, `remoteFileName` TEXT NOT NULL, `localAudioPath` TEXT NOT NULL, `audioDurationSec` REAL, `status` TEXT NOT NULL, `progress` REAL, `enhancementJobId` TEXT, `enhancementStage` TEXT, `failureMessage` TEXT, `contentId` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_audio_processing_tasks_userId` ON `device_audio_processing_tasks` (`userId`)");
        // sourceRecordId is both NOT NULL and uniquely indexed, so each source record id can back
        // at most one task row.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_device_audio_processing_tasks_sourceRecordId` ON `device_audio_processing_tasks` (`sourceRecordId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_audio_processing_tasks_status` ON `device_audio_processing_tasks` (`status`)");
        // Index on the update timestamp, which supports ordering or range filters on
        // updatedAtEpochMs without a full table scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_audio_processing_tasks_updatedAtEpochMs` ON `device_audio_processing_tasks` (`updatedAtEpochMs`)");
        // Bookkeeping table kept outside the entity tables; dropAllTables does not remove it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps a single row. Writing the same hash passed to
        // the delegate constructor lets later opens recognise this schema.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd2f0ebddb6daf141fb4cd0d40f753fe2')");
      }

      // Drops the six entity tables in the same order they are created. SQLite removes each
      // table's indexes along with it, so no separate DROP INDEX is needed. room_master_table is
      // left in place.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contents`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `folders`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `file_storages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_file_sync_records`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_audio_processing_tasks`");
      }

      // Left empty: all schema work is already done in createAllTables, so there is nothing extra
      // to run after creation.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      // Runs on every open, not only the first. It wires the invalidation tracker to this
      // connection so that writes to the tracked tables can reach observers.
      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      // Removes full-text-search sync triggers before any migration step runs, so migration
      // statements run without them attached.
      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing extra is needed after migrating; validation still follows through
      // onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // For each table, builds the expected TableInfo from fixed column and index descriptions,
      // reads the actual structure with TableInfo.read, and compares them with equals. Tables are
      // checked in creation order and the method returns at the first mismatch. For example, if
      // folders lacked contentCount, contents would pass and the folders failure would be returned
      // before file_storages was read. Only when all six match is the result valid.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The initial capacity of 33 equals the number of columns put below and in the CREATE
        // TABLE for contents.
        final Map<String, TableInfo.Column> _columnsContents = new HashMap<String, TableInfo.Column>(33);
        // The fourth argument is the primary key position: 1 marks id as the single key column,
        // and 0 on every other column means it is not part of the key. The third argument is the
        // NOT NULL flag.
        _columnsContents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("serverContentId", new TableInfo.Column("serverContentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("extractedText", new TableInfo.Column("extractedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("rawTextContent", new TableInfo.Column("rawTextContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("polishedText", new TableInfo.Column("polishedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("indexSummary", new TableInfo.Column("indexSummary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("indexEntryMarkdown", new TableInfo.Column("indexEntryMarkdown", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("processingStage", new TableInfo.Column("processingStage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("processingStatus", new TableInfo.Column("processingStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("processingReason", new TableInfo.Column("processingReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("processingProgress", new TableInfo.Column("processingProgress", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("processingError", new TableInfo.Column("processingError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("folderId", new TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("tagsJson", new TableInfo.Column("tagsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("audioDurationSec", new TableInfo.Column("audioDurationSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("audioFileName", new TableInfo.Column("audioFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("audioFileSize", new TableInfo.Column("audioFileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("imageFileName", new TableInfo.Column("imageFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("imageWidth", new TableInfo.Column("imageWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("imageHeight", new TableInfo.Column("imageHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("imageFileSize", new TableInfo.Column("imageFileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("localAudioPath", new TableInfo.Column("localAudioPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("localImagePath", new TableInfo.Column("localImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("lastSyncAtEpochMs", new TableInfo.Column("lastSyncAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("lastSummarizedAtEpochMs", new TableInfo.Column("lastSummarizedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Marked not-null with INTEGER affinity, matching the NOT NULL declaration in the CREATE
        // statement; a mismatch in either flag or type would fail validation.
        _columnsContents.put("isInLatestSummary", new TableInfo.Column("isInLatestSummary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContents.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty set, so validation also requires the table on disk to declare no foreign keys.
        final Set<TableInfo.ForeignKey> _foreignKeysContents = new HashSet<TableInfo.ForeignKey>(0);
        // Three expected indexes, matching the three CREATE INDEX statements for contents by name,
        // uniqueness, columns and ASC order.
        final Set<TableInfo.Index> _indicesContents = new HashSet<TableInfo.Index>(3);
        _indicesContents.add(new TableInfo.Index("index_contents_userId", false, Arrays.asList("userId"), Arrays.asList("ASC")));
        // The true flag is the uniqueness check; a non-unique index of the same name on disk would
        // not match.
        _indicesContents.add(new TableInfo.Index("index_contents_serverContentId", true, Arrays.asList("serverContentId"), Arrays.asList("ASC")));
        _indicesContents.add(new TableInfo.Index("index_contents_folderId", false, Arrays.asList("folderId"), Arrays.asList("ASC")));
        // Bundles name, columns, foreign keys and indexes. equals below compares all four.
        final TableInfo _infoContents = new TableInfo("contents", _columnsContents, _foreignKeysContents, _indicesContents);
        // Reads the live structure of contents through the given connection. A missing table
        // yields info that does not match, so validation fails here.
        final TableInfo _existingContents = TableInfo.read(connection, "contents");
        if (!_infoContents.equals(_existingContents)) {
          // The failure message names the table and its entity class, then prints both structures
          // so the differing column or index can be spotted.
          return new RoomOpenDelegate.ValidationResult(false, "contents(ai.zalberia.app.core.database.entity.ContentEntity).\n"
                  + " Expected:\n" + _infoContents + "\n"
                  + " Found:\n" + _existingContents);
        }
        // Folders expects nine columns with id as the only key column and no indexes, so any index
        // added on disk without updating this set fails validation.
        final Map<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(9);
        _columnsFolders.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("emoji", new TableInfo.Column("emoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("orderIndex", new TableInfo.Column("orderIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("indexMarkdown", new TableInfo.Column("indexMarkdown", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("contentCount", new TableInfo.Column("contentCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFolders = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolders = new TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
        final TableInfo _existingFolders = TableInfo.read(connection, "folders");
        if (!_infoFolders.equals(_existingFolders)) {
          return new RoomOpenDelegate.ValidationResult(false, "folders(ai.zalberia.app.core.database.entity.FolderEntity).\n"
                  + " Expected:\n" + _infoFolders + "\n"
                  + " Found:\n" + _existingFolders);
        }
        // Thirteen columns, all NOT NULL except localPath and downloadError, mirroring the CREATE
        // statement for file_storages.
        final Map<String, TableInfo.Column> _columnsFileStorages = new HashMap<String, TableInfo.Column>(13);
        _columnsFileStorages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("contentId", new TableInfo.Column("contentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("originalName", new TableInfo.Column("originalName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("r2Key", new TableInfo.Column("r2Key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("r2Url", new TableInfo.Column("r2Url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("r2Bucket", new TableInfo.Column("r2Bucket", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("uploadedAtEpochMs", new TableInfo.Column("uploadedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("downloadState", new TableInfo.Column("downloadState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileStorages.put("downloadError", new TableInfo.Column("downloadError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFileStorages = new HashSet<TableInfo.ForeignKey>(0);
        // Only the contentId index is expected; it is non-unique.
        final Set<TableInfo.Index> _indicesFileStorages = new HashSet<TableInfo.Index>(1);
        _indicesFileStorages.add(new TableInfo.Index("index_file_storages_contentId", false, Arrays.asList("contentId"), Arrays.asList("ASC")));
        final TableInfo _infoFileStorages = new TableInfo("file_storages", _columnsFileStorages, _foreignKeysFileStorages, _indicesFileStorages);
        final TableInfo _existingFileStorages = TableInfo.read(connection, "file_storages");
        if (!_infoFileStorages.equals(_existingFileStorages)) {
          return new RoomOpenDelegate.ValidationResult(false, "file_storages(ai.zalberia.app.core.database.entity.FileStorageEntity).\n"
                  + " Expected:\n" + _infoFileStorages + "\n"
                  + " Found:\n" + _existingFileStorages);
        }
        // Three columns, with userId as primary key position 1. This mirrors the one-row-per-user
        // layout of sync_state.
        final Map<String, TableInfo.Column> _columnsSyncState = new HashMap<String, TableInfo.Column>(3);
        _columnsSyncState.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastServerTimeEpochMs", new TableInfo.Column("lastServerTimeEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSyncState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSyncState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
        final TableInfo _existingSyncState = TableInfo.read(connection, "sync_state");
        if (!_infoSyncState.equals(_existingSyncState)) {
          return new RoomOpenDelegate.ValidationResult(false, "sync_state(ai.zalberia.app.core.database.entity.SyncStateEntity).\n"
                  + " Expected:\n" + _infoSyncState + "\n"
                  + " Found:\n" + _existingSyncState);
        }
        // Nineteen columns. The nullability flags must mirror the CREATE statement exactly, for
        // example status, disposition and failureKind true, and progress and batchId false.
        final Map<String, TableInfo.Column> _columnsDeviceFileSyncRecords = new HashMap<String, TableInfo.Column>(19);
        _columnsDeviceFileSyncRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("deviceDisplayNameSnapshot", new TableInfo.Column("deviceDisplayNameSnapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("remoteFileName", new TableInfo.Column("remoteFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("remoteFileSizeBytes", new TableInfo.Column("remoteFileSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("disposition", new TableInfo.Column("disposition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("failureKind", new TableInfo.Column("failureKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("failureMessage", new TableInfo.Column("failureMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("progress", new TableInfo.Column("progress", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("batchId", new TableInfo.Column("batchId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("contentId", new TableInfo.Column("contentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("localFilePath", new TableInfo.Column("localFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("remoteSourceDeletedAtEpochMs", new TableInfo.Column("remoteSourceDeletedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("remoteSourceDeleteAttemptedAtEpochMs", new TableInfo.Column("remoteSourceDeleteAttemptedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("remoteSourceDeleteLastError", new TableInfo.Column("remoteSourceDeleteLastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceFileSyncRecords.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeviceFileSyncRecords = new HashSet<TableInfo.ForeignKey>(0);
        // Five expected indexes: four single-column, non-unique indexes and one unique composite
        // index.
        final Set<TableInfo.Index> _indicesDeviceFileSyncRecords = new HashSet<TableInfo.Index>(5);
        _indicesDeviceFileSyncRecords.add(new TableInfo.Index("index_device_file_sync_records_userId", false, Arrays.asList("userId"), Arrays.asList("ASC")));
        _indicesDeviceFileSyncRecords.add(new TableInfo.Index("index_device_file_sync_records_deviceId", false, Arrays.asList("deviceId"), Arrays.asList("ASC")));
        _indicesDeviceFileSyncRecords.add(new TableInfo.Index("index_device_file_sync_records_batchId", false, Arrays.asList("batchId"), Arrays.asList("ASC")));
        _indicesDeviceFileSyncRecords.add(new TableInfo.Index("index_device_file_sync_records_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        // Column order matters: deviceId comes first, then remoteFileName, each ascending.
        // Reversing the order on disk would fail the equality check.
        _indicesDeviceFileSyncRecords.add(new TableInfo.Index("index_device_file_sync_records_deviceId_remoteFileName", true, Arrays.asList("deviceId", "remoteFileName"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDeviceFileSyncRecords = new TableInfo("device_file_sync_records", _columnsDeviceFileSyncRecords, _foreignKeysDeviceFileSyncRecords, _indicesDeviceFileSyncRecords);
        final TableInfo _existingDeviceFileSyncRecords = TableInfo.read(connection, "device_file_sync_records");
        if (!_infoDeviceFileSyncRecords.equals(_existingDeviceFileSyncRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "device_file_sync_records(ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity).\n"
                  + " Expected:\n" + _infoDeviceFileSyncRecords + "\n"
                  + " Found:\n" + _existingDeviceFileSyncRecords);
        }
        // Sixteen columns; localAudioPath is flagged not-null here, unlike the column of the same
        // name in contents.
        final Map<String, TableInfo.Column> _columnsDeviceAudioProcessingTasks = new HashMap<String, TableInfo.Column>(16);
        _columnsDeviceAudioProcessingTasks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("sourceRecordId", new TableInfo.Column("sourceRecordId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("deviceDisplayNameSnapshot", new TableInfo.Column("deviceDisplayNameSnapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("remoteFileName", new TableInfo.Column("remoteFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("localAudioPath", new TableInfo.Column("localAudioPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("audioDurationSec", new TableInfo.Column("audioDurationSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("progress", new TableInfo.Column("progress", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("enhancementJobId", new TableInfo.Column("enhancementJobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("enhancementStage", new TableInfo.Column("enhancementStage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("failureMessage", new TableInfo.Column("failureMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("contentId", new TableInfo.Column("contentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAudioProcessingTasks.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeviceAudioProcessingTasks = new HashSet<TableInfo.ForeignKey>(0);
        // Four expected indexes; only the sourceRecordId index is unique.
        final Set<TableInfo.Index> _indicesDeviceAudioProcessingTasks = new HashSet<TableInfo.Index>(4);
        _indicesDeviceAudioProcessingTasks.add(new TableInfo.Index("index_device_audio_processing_tasks_userId", false, Arrays.asList("userId"), Arrays.asList("ASC")));
        _indicesDeviceAudioProcessingTasks.add(new TableInfo.Index("index_device_audio_processing_tasks_sourceRecordId", true, Arrays.asList("sourceRecordId"), Arrays.asList("ASC")));
        _indicesDeviceAudioProcessingTasks.add(new TableInfo.Index("index_device_audio_processing_tasks_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesDeviceAudioProcessingTasks.add(new TableInfo.Index("index_device_audio_processing_tasks_updatedAtEpochMs", false, Arrays.asList("updatedAtEpochMs"), Arrays.asList("ASC")));
        final TableInfo _infoDeviceAudioProcessingTasks = new TableInfo("device_audio_processing_tasks", _columnsDeviceAudioProcessingTasks, _foreignKeysDeviceAudioProcessingTasks, _indicesDeviceAudioProcessingTasks);
        final TableInfo _existingDeviceAudioProcessingTasks = TableInfo.read(connection, "device_audio_processing_tasks");
        if (!_infoDeviceAudioProcessingTasks.equals(_existingDeviceAudioProcessingTasks)) {
          return new RoomOpenDelegate.ValidationResult(false, "device_audio_processing_tasks(ai.zalberia.app.core.database.entity.DeviceAudioProcessingTaskEntity).\n"
                  + " Expected:\n" + _infoDeviceAudioProcessingTasks + "\n"
                  + " Found:\n" + _existingDeviceAudioProcessingTasks);
        }
        // Reached only after all six tables compare equal. The null message marks a passing
        // result.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  // Lists the six entity tables whose changes are tracked. Both maps are empty because the schema
  // declares no shadow tables and no views. A table left out of this list would not trigger
  // notifications for observers of its queries.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "contents","folders","file_storages","sync_state","device_file_sync_records","device_audio_processing_tasks");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of all six entity tables through the base class while keeping their
    // structure. The table list must stay in step with the tracker list and the CREATE statements.
    super.performClear(false, "contents", "folders", "file_storages", "sync_state", "device_file_sync_records", "device_audio_processing_tasks");
  }

  // Maps each DAO interface to the converter classes that its implementation reports through its
  // static getRequiredConverters. The base class can then check those converters against what was
  // supplied when the database was built.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContentDao.class, ContentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FolderDao.class, FolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FileStorageDao.class, FileStorageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncStateDao.class, SyncStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceFileSyncRecordDao.class, DeviceFileSyncRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceAudioProcessingTaskDao.class, DeviceAudioProcessingTaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are required, so an empty, freshly created set is returned on each
  // call.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Ignores the spec map and returns a new empty list, so this class contributes no automatic
  // migrations between schema versions.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The first call builds one ContentDao_Impl bound to this
  // database, and later calls return that same object without locking.
  @Override
  public ContentDao contentDao() {
    // Fast path: once the volatile field is set, the read needs no lock.
    if (_contentDao != null) {
      return _contentDao;
    } else {
      // Two threads may both see null above. The lock lets only one of them create the instance,
      // and the second check stops the other from replacing it.
      synchronized(this) {
        if(_contentDao == null) {
          _contentDao = new ContentDao_Impl(this);
        }
        // Returned inside the lock, so the caller gets the instance that is now stored in the
        // field.
        return _contentDao;
      }
    }
  }

  // Same pattern as contentDao(), for FolderDao_Impl: one instance per database object, created on
  // first use.
  @Override
  public FolderDao folderDao() {
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
        return _folderDao;
      }
    }
  }

  // Lazily creates and caches a single FileStorageDao_Impl, with the same null check before and
  // after taking the lock on this.
  @Override
  public FileStorageDao fileStorageDao() {
    if (_fileStorageDao != null) {
      return _fileStorageDao;
    } else {
      synchronized(this) {
        if(_fileStorageDao == null) {
          _fileStorageDao = new FileStorageDao_Impl(this);
        }
        return _fileStorageDao;
      }
    }
  }

  // Lazily creates and caches a single SyncStateDao_Impl, with the same double-checked locking as
  // the other accessors.
  @Override
  public SyncStateDao syncStateDao() {
    if (_syncStateDao != null) {
      return _syncStateDao;
    } else {
      synchronized(this) {
        if(_syncStateDao == null) {
          _syncStateDao = new SyncStateDao_Impl(this);
        }
        return _syncStateDao;
      }
    }
  }

  // Lazily creates and caches one DeviceFileSyncRecordDao_Impl. The inner null check stops a
  // second thread that waited on the lock from creating a duplicate.
  @Override
  public DeviceFileSyncRecordDao deviceFileSyncRecordDao() {
    if (_deviceFileSyncRecordDao != null) {
      return _deviceFileSyncRecordDao;
    } else {
      synchronized(this) {
        if(_deviceFileSyncRecordDao == null) {
          _deviceFileSyncRecordDao = new DeviceFileSyncRecordDao_Impl(this);
        }
        return _deviceFileSyncRecordDao;
      }
    }
  }

  // Lazily creates and caches one DeviceAudioProcessingTaskDao_Impl. Its field is volatile like
  // the others, so the unlocked read is consistent.
  @Override
  public DeviceAudioProcessingTaskDao deviceAudioProcessingTaskDao() {
    if (_deviceAudioProcessingTaskDao != null) {
      return _deviceAudioProcessingTaskDao;
    } else {
      synchronized(this) {
        if(_deviceAudioProcessingTaskDao == null) {
          _deviceAudioProcessingTaskDao = new DeviceAudioProcessingTaskDao_Impl(this);
        }
        return _deviceAudioProcessingTaskDao;
      }
    }
  }
}
