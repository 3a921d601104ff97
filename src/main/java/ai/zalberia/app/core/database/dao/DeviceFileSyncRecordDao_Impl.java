/*
 * Persists and queries rows of the device_file_sync_records table, converting each row of 19
 * columns to and from a DeviceFileSyncRecordEntity. Every write goes through one upsert adapter,
 * which tries an INSERT and falls back to an UPDATE matched on id, inside a write transaction.
 * Every read follows the same path: bind the arguments, resolve each column index by name, step
 * the cursor, and rebuild entities one field at a time. The one-shot reads suspend through DBUtil.
 * The observe methods return Flows that rerun their query whenever the table is invalidated. Bind
 * positions in both adapters and constructor argument order in every reader must stay aligned with
 * the column lists in the SQL.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements the DeviceFileSyncRecordDao contract against a RoomDatabase. Callers see suspend
 * functions and Flows. Here they appear in their Java form: each suspend method takes a trailing
 * Continuation and returns Object, which is either the result or a suspension marker.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceFileSyncRecordDao_Impl implements DeviceFileSyncRecordDao {
  // Database handle shared by every query and by the upsert adapter. Transactions, connection
  // acquisition and table invalidation for the Flows all go through this one instance, so writes
  // made here wake the observers created here.
  private final RoomDatabase __db;

  // Pairs an insert adapter with an update adapter for the same entity. The upsert methods depend
  // on both halves binding the entity in the same column order, so a column added to one query
  // must be added to the other at the same position.
  private final EntityUpsertAdapter<DeviceFileSyncRecordEntity> __upsertAdapterOfDeviceFileSyncRecordEntity;

  // Builds the upsert adapter once per DAO instance so the SQL strings and bind logic are reused
  // by every upsert call. No statement is prepared here; statements are prepared later against the
  // connection passed to each upsert.
  public DeviceFileSyncRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The first anonymous adapter supplies the INSERT and the second supplies the UPDATE. When the
    // INSERT fails on a uniqueness conflict, the upsert adapter runs the UPDATE for the same
    // entity instead. For example, upserting id "a" twice inserts it the first time and overwrites
    // all columns of row "a" the second time.
    this.__upsertAdapterOfDeviceFileSyncRecordEntity = new EntityUpsertAdapter<DeviceFileSyncRecordEntity>(new EntityInsertAdapter<DeviceFileSyncRecordEntity>() {
      // Fills placeholders 1 to 19 of the INSERT in the exact order the columns are listed in
      // createQuery. Moving a column in either place shifts every later value into the wrong
      // column without any error, as long as the types still bind.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeviceFileSyncRecordEntity entity) {
        // Each nullable property is checked first because a SQL NULL needs bindNull. The typed
        // bind methods take primitive or non-null values, so a Java null passed to them would
        // fail. The same null-or-value pattern repeats for every nullable field below.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDeviceId());
        }
        if (entity.getDeviceDisplayNameSnapshot() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceDisplayNameSnapshot());
        }
        if (entity.getRemoteFileName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRemoteFileName());
        }
        // The file size is a nullable Long. A null getter result stores NULL rather than 0, which
        // keeps "size unknown" distinct from an empty file in later reads.
        if (entity.getRemoteFileSizeBytes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRemoteFileSizeBytes());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getStatus());
        }
        if (entity.getDisposition() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDisposition());
        }
        if (entity.getFailureKind() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getFailureKind());
        }
        if (entity.getFailureMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getFailureMessage());
        }
        // Progress is stored as a REAL through bindDouble. The readers restore it with getDouble,
        // so a value such as 0.25 round-trips unchanged, while NULL stays null rather than
        // becoming 0.0.
        if (entity.getProgress() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getProgress());
        }
        if (entity.getBatchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBatchId());
        }
        if (entity.getContentId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getContentId());
        }
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getLocalFilePath());
        }
        // Both remote-source delete timestamps are nullable epoch-millisecond Longs. NULL means no
        // value has been recorded, and the readers preserve that NULL instead of turning it into
        // 0.
        if (entity.getRemoteSourceDeletedAtEpochMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getRemoteSourceDeletedAtEpochMs());
        }
        if (entity.getRemoteSourceDeleteAttemptedAtEpochMs() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRemoteSourceDeleteAttemptedAtEpochMs());
        }
        if (entity.getRemoteSourceDeleteLastError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getRemoteSourceDeleteLastError());
        }
        // The created and updated timestamps are bound without a null check. The readers treat
        // these two columns as primitive long, so they always expect a number here.
        statement.bindLong(18, entity.getCreatedAtEpochMs());
        statement.bindLong(19, entity.getUpdatedAtEpochMs());
      }

      // Supplies the INSERT text that the insert half prepares. Its column list fixes the meaning
      // of placeholders 1 to 19 used by the bind method above.
      @Override
      @NonNull
      protected String createQuery() {
        // Column order: id, userId, deviceId, deviceDisplayNameSnapshot, remoteFileName,
        // remoteFileSizeBytes, status, disposition, failureKind, failureMessage, progress,
        // batchId, contentId, localFilePath, the three remote-source delete fields,
        // createdAtEpochMs, updatedAtEpochMs. This must match both bind methods.
        return "INSERT INTO `device_file_sync_records` (`id`,`userId`,`deviceId`,`deviceDisplayNameSnapshot`,`remoteFileName`,`remoteFileSizeBytes`,`status`,`disposition`,`failureKind`,`failureMessage`,`progress`,`batchId`,`contentId`,`localFilePath`,`remoteSourceDeletedAtEpochMs`,`remoteSourceDeleteAttemptedAtEpochMs`,`remoteSourceDeleteLastError`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    }, new EntityDeleteOrUpdateAdapter<DeviceFileSyncRecordEntity>() {
      // The update half binds the same 19 values as the insert half, at the same positions, for
      // the SET clause. It then adds one more placeholder for the WHERE clause, so the statement
      // carries 20 parameters in total.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeviceFileSyncRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDeviceId());
        }
        if (entity.getDeviceDisplayNameSnapshot() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceDisplayNameSnapshot());
        }
        if (entity.getRemoteFileName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRemoteFileName());
        }
        if (entity.getRemoteFileSizeBytes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRemoteFileSizeBytes());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getStatus());
        }
        if (entity.getDisposition() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDisposition());
        }
        if (entity.getFailureKind() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getFailureKind());
        }
        if (entity.getFailureMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getFailureMessage());
        }
        if (entity.getProgress() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getProgress());
        }
        if (entity.getBatchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBatchId());
        }
        if (entity.getContentId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getContentId());
        }
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getLocalFilePath());
        }
        if (entity.getRemoteSourceDeletedAtEpochMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getRemoteSourceDeletedAtEpochMs());
        }
        if (entity.getRemoteSourceDeleteAttemptedAtEpochMs() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRemoteSourceDeleteAttemptedAtEpochMs());
        }
        if (entity.getRemoteSourceDeleteLastError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getRemoteSourceDeleteLastError());
        }
        // Positions 18 and 19 are filled with the timestamps exactly as in the insert half. This
        // keeps the updated row's timestamps equal to those of the entity passed to upsert.
        statement.bindLong(18, entity.getCreatedAtEpochMs());
        statement.bindLong(19, entity.getUpdatedAtEpochMs());
        // Placeholder 20 is the WHERE id value. The entity's own id is bound a second time here so
        // the UPDATE targets the row whose id matches the entity. If no row matches, the update
        // changes nothing.
        if (entity.getId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getId());
        }
      }

      // Supplies the UPDATE text that runs only after the insert attempt has hit a conflict.
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten from the entity, including id itself and createdAtEpochMs. A
        // caller who wants to keep the original creation time must therefore carry it over into
        // the entity before upserting.
        return "UPDATE `device_file_sync_records` SET `id` = ?,`userId` = ?,`deviceId` = ?,`deviceDisplayNameSnapshot` = ?,`remoteFileName` = ?,`remoteFileSizeBytes` = ?,`status` = ?,`disposition` = ?,`failureKind` = ?,`failureMessage` = ?,`progress` = ?,`batchId` = ?,`contentId` = ?,`localFilePath` = ?,`remoteSourceDeletedAtEpochMs` = ?,`remoteSourceDeleteAttemptedAtEpochMs` = ?,`remoteSourceDeleteLastError` = ?,`createdAtEpochMs` = ?,`updatedAtEpochMs` = ? WHERE `id` = ?";
      }
    });
  }

  // Inserts a new record or overwrites the existing one with the same id, suspending until the
  // write has finished.
  @Override
  public Object upsert(final DeviceFileSyncRecordEntity item,
      final Continuation<? super Unit> $completion) {
    // The flags are isReadOnly = false and inTransaction = true, so the block runs on a writable
    // connection inside a transaction. The table is invalidated after commit, and open observe
    // Flows rerun.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Delegates the insert-then-update decision to the adapter, using the connection held by
      // this transaction.
      __upsertAdapterOfDeviceFileSyncRecordEntity.upsert(_connection, item);
      // The suspend function returns Unit, so the block hands back Unit.INSTANCE as its value.
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts a whole list inside a single transaction. Either every item is written or, if one of
  // them throws, the transaction is abandoned and none of the earlier items in the list are
  // committed.
  @Override
  public Object upsertAll(final List<DeviceFileSyncRecordEntity> items,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter walks the list in order and upserts each element. If the list holds two
      // entities with the same id, the later one wins, because its update overwrites the row the
      // earlier one inserted. An empty list writes nothing.
      __upsertAdapterOfDeviceFileSyncRecordEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Looks up one record by id and suspends until the row is read. It resolves to null when no row
  // has that id.
  @Override
  public Object getById(final String recordId,
      final Continuation<? super DeviceFileSyncRecordEntity> $completion) {
    // LIMIT 1 stops after the first match, so the cursor is stepped at most once below.
    final String _sql = "SELECT * FROM device_file_sync_records WHERE id = ? LIMIT 1";
    // The flags are isReadOnly = true and inTransaction = false, so the query can run on a read
    // connection without opening a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null recordId is bound as SQL NULL. Because "id = NULL" is never true in SQL, this
        // returns null rather than matching rows whose id is NULL.
        if (recordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordId);
        }
        // Column positions are looked up by name rather than assumed, because SELECT * returns
        // columns in table order. Each lookup throws if the result set lacks that column, which
        // surfaces a schema mismatch before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final DeviceFileSyncRecordEntity _result;
        // step() returns false when the query matched nothing. That leads straight to the null
        // result without touching any column.
        if (_stmt.step()) {
          final String _tmpId;
          // Each nullable column is checked with isNull before reading. The typed getters cannot
          // return a Java null, so without this check a NULL text column could not come back as
          // null.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          // Integer columns that may be NULL are read into boxed Long so NULL survives as null.
          // getLong alone would not be able to represent it.
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          // Progress comes back as a boxed Double for the same reason, keeping NULL apart from
          // 0.0.
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          // The two timestamps are read with getLong and no isNull check. SQLite yields 0 for a
          // NULL integer column, so a missing timestamp would surface as 0 here rather than as
          // null.
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          // The constructor takes all 19 fields positionally, in the table's column order.
          // Reordering the entity's constructor parameters without updating this call would put
          // values into the wrong fields.
          _result = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          // No matching row produces null, which the suspend caller receives as its result.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // conversion throws partway through.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a Flow of every record for one device, ordered newest-first. It emits a fresh full
  // list on collection and again after each change to the table.
  @Override
  public Flow<List<DeviceFileSyncRecordEntity>> observeByDeviceId(final String deviceId) {
    // Sorting by updatedAtEpochMs descending and then by createdAtEpochMs descending gives a
    // stable newest-first order. For example, rows (updated 300, created 10), (updated 200,
    // created 80) and (updated 200, created 50) come out in exactly that order.
    final String _sql = "\n"
            + "        SELECT * FROM device_file_sync_records\n"
            + "        WHERE deviceId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // FlowUtil reruns the query block whenever "device_file_sync_records" is invalidated, for
    // instance by an upsert through this DAO. The false flag means the read does not open a
    // transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"device_file_sync_records"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null deviceId binds NULL. "deviceId = NULL" never matches, so each emission is then an
        // empty list.
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // A new list is built on each run of the query, so every emitted list is separate from the
        // ones emitted before it.
        final List<DeviceFileSyncRecordEntity> _result = new ArrayList<DeviceFileSyncRecordEntity>();
        // Each step() advances to the next row in ORDER BY order. The loop ends when the cursor is
        // exhausted, which gives an empty list if nothing matched.
        while (_stmt.step()) {
          final DeviceFileSyncRecordEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          // Rows are appended in cursor order, so the list keeps the SQL ordering.
          _result.add(_item);
        }
        // Returning the list ends this run of the query. The Flow emits it and waits for the next
        // invalidation.
        return _result;
      } finally {
        // The statement is closed after each run, and the next invalidation prepares a new one.
        _stmt.close();
      }
    });
  }

  // One-shot counterpart of observeByDeviceId. It runs the same filter and ordering once and
  // suspends until the list is built, without watching the table afterwards.
  @Override
  public Object listByDeviceId(final String deviceId,
      final Continuation<? super List<DeviceFileSyncRecordEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM device_file_sync_records\n"
            + "        WHERE deviceId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // The flags mean a read-only connection and no transaction, matching the other single reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in the observing variant, a null deviceId binds NULL, which matches no row and yields
        // an empty list.
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // The result is an ArrayList filled in cursor order. An empty table or no match returns it
        // empty rather than null.
        final List<DeviceFileSyncRecordEntity> _result = new ArrayList<DeviceFileSyncRecordEntity>();
        while (_stmt.step()) {
          final DeviceFileSyncRecordEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a Flow of every record belonging to one user, across all of that user's devices. It
  // uses the same newest-first ordering as the per-device queries.
  @Override
  public Flow<List<DeviceFileSyncRecordEntity>> observeByUserId(final String userId) {
    // This is identical to the per-device query except that it filters on userId. Rows of several
    // devices are interleaved purely by their timestamps, not grouped by device.
    final String _sql = "\n"
            + "        SELECT * FROM device_file_sync_records\n"
            + "        WHERE userId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // The Flow is tied to the same table name, so any write to any record, even one for another
    // user, reruns this query and emits again.
    return FlowUtil.createFlow(__db, false, new String[] {"device_file_sync_records"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null userId binds NULL and so matches nothing, producing an empty list on each
        // emission.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // A fresh list is created per run, as in the other observers.
        final List<DeviceFileSyncRecordEntity> _result = new ArrayList<DeviceFileSyncRecordEntity>();
        while (_stmt.step()) {
          final DeviceFileSyncRecordEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot counterpart of observeByUserId, returning the current list once without further
  // updates.
  @Override
  public Object listByUserId(final String userId,
      final Continuation<? super List<DeviceFileSyncRecordEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM device_file_sync_records\n"
            + "        WHERE userId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // A read-only connection and no transaction are used, the same as the other non-observing
    // reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null userId binds NULL and yields an empty list.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // Rows are collected in the ORDER BY sequence. No matches gives an empty list.
        final List<DeviceFileSyncRecordEntity> _result = new ArrayList<DeviceFileSyncRecordEntity>();
        while (_stmt.step()) {
          final DeviceFileSyncRecordEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds the record for a given remote file name on a given device. It resolves to null when that
  // pair has no row.
  @Override
  public Object getByDeviceAndRemoteFile(final String deviceId, final String remoteFileName,
      final Continuation<? super DeviceFileSyncRecordEntity> $completion) {
    // Both conditions must hold. There is no ORDER BY, so if several rows share the same device
    // and remote file name, the single row LIMIT 1 returns is whichever SQLite reaches first.
    final String _sql = "\n"
            + "        SELECT * FROM device_file_sync_records\n"
            + "        WHERE deviceId = ?\n"
            + "          AND remoteFileName = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholder 1 is deviceId. Either argument being null binds NULL, which makes its
        // equality test false and the result null.
        int _argIndex = 1;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        // Placeholder 2 is remoteFileName, following the order of the two "?" in the SQL. Swapping
        // these indices would compare each value against the other column.
        _argIndex = 2;
        if (remoteFileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, remoteFileName);
        }
        // Column indices are resolved by name here as well, so this lookup does not depend on the
        // table's column order.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfRemoteFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileSizeBytes");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfDisposition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "disposition");
        final int _columnIndexOfFailureKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureKind");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFilePath");
        final int _columnIndexOfRemoteSourceDeletedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeletedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteAttemptedAtEpochMs");
        final int _columnIndexOfRemoteSourceDeleteLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteSourceDeleteLastError");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final DeviceFileSyncRecordEntity _result;
        // At most one row is read. A false step() means no record exists for this device and file
        // name.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpDeviceDisplayNameSnapshot;
          if (_stmt.isNull(_columnIndexOfDeviceDisplayNameSnapshot)) {
            _tmpDeviceDisplayNameSnapshot = null;
          } else {
            _tmpDeviceDisplayNameSnapshot = _stmt.getText(_columnIndexOfDeviceDisplayNameSnapshot);
          }
          final String _tmpRemoteFileName;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemoteFileName = null;
          } else {
            _tmpRemoteFileName = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          final Long _tmpRemoteFileSizeBytes;
          if (_stmt.isNull(_columnIndexOfRemoteFileSizeBytes)) {
            _tmpRemoteFileSizeBytes = null;
          } else {
            _tmpRemoteFileSizeBytes = _stmt.getLong(_columnIndexOfRemoteFileSizeBytes);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpDisposition;
          if (_stmt.isNull(_columnIndexOfDisposition)) {
            _tmpDisposition = null;
          } else {
            _tmpDisposition = _stmt.getText(_columnIndexOfDisposition);
          }
          final String _tmpFailureKind;
          if (_stmt.isNull(_columnIndexOfFailureKind)) {
            _tmpFailureKind = null;
          } else {
            _tmpFailureKind = _stmt.getText(_columnIndexOfFailureKind);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final Long _tmpRemoteSourceDeletedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeletedAtEpochMs)) {
            _tmpRemoteSourceDeletedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeletedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeletedAtEpochMs);
          }
          final Long _tmpRemoteSourceDeleteAttemptedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs)) {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = null;
          } else {
            _tmpRemoteSourceDeleteAttemptedAtEpochMs = _stmt.getLong(_columnIndexOfRemoteSourceDeleteAttemptedAtEpochMs);
          }
          final String _tmpRemoteSourceDeleteLastError;
          if (_stmt.isNull(_columnIndexOfRemoteSourceDeleteLastError)) {
            _tmpRemoteSourceDeleteLastError = null;
          } else {
            _tmpRemoteSourceDeleteLastError = _stmt.getText(_columnIndexOfRemoteSourceDeleteLastError);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          // The record is rebuilt with the same 19-argument positional constructor used by the
          // other readers.
          _result = new DeviceFileSyncRecordEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpRemoteFileSizeBytes,_tmpStatus,_tmpDisposition,_tmpFailureKind,_tmpFailureMessage,_tmpProgress,_tmpBatchId,_tmpContentId,_tmpLocalFilePath,_tmpRemoteSourceDeletedAtEpochMs,_tmpRemoteSourceDeleteAttemptedAtEpochMs,_tmpRemoteSourceDeleteLastError,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          // A missing pair resolves the suspend call to null.
          _result = null;
        }
        return _result;
      } finally {
        // The statement is released whether mapping succeeded or threw.
        _stmt.close();
      }
    }, $completion);
  }

  // Reports which type converter classes this DAO needs from the database. Every column maps
  // directly to String, Long, Double or long, so no conversion is required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list means Room supplies no converter instances to this DAO.
    return Collections.emptyList();
  }
}
