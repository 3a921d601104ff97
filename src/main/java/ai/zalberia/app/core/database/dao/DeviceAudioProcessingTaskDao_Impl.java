/*
 * Stores and reads rows of the device_audio_processing_tasks table for the
 * DeviceAudioProcessingTaskDao interface, converting between the table's sixteen columns and
 * DeviceAudioProcessingTaskEntity. All writes of whole entities go through one upsert adapter,
 * built in the constructor, which binds an entity's fields to positional parameters. Three delete
 * methods remove rows by sourceRecordId, by status, or by status plus an update-time cutoff. Reads
 * come either as a one-off suspending snapshot or as a Flow that runs the query again whenever the
 * table changes. Every method reaches the database through the RoomDatabase held in __db, and each
 * statement prepared here is closed in a finally block before its lambda returns.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.DeviceAudioProcessingTaskEntity;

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
 * The unchecked and deprecation warnings are silenced for the whole class, so code added here will
 * not surface those warnings either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceAudioProcessingTaskDao_Impl implements DeviceAudioProcessingTaskDao {
  // The only database handle in the class. It is handed to DBUtil and FlowUtil, which acquire a
  // connection for each piece of work and release it afterwards, so no method here holds a
  // connection between calls.
  private final RoomDatabase __db;

  // Pairs an insert adapter with an update adapter. Room's EntityUpsertAdapter tries the insert
  // first and, if that fails on a uniqueness conflict, runs the update for the same entity
  // instead. One call therefore either adds a new task or overwrites the existing row with the
  // same id.
  private final EntityUpsertAdapter<DeviceAudioProcessingTaskEntity> __upsertAdapterOfDeviceAudioProcessingTaskEntity;

  // Builds the upsert adapter once, so every upsert call reuses its SQL strings and bind logic.
  // The constructor does no database work itself.
  public DeviceAudioProcessingTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfDeviceAudioProcessingTaskEntity = new EntityUpsertAdapter<DeviceAudioProcessingTaskEntity>(
        new EntityInsertAdapter<DeviceAudioProcessingTaskEntity>() {
          @Override
          @NonNull
          protected String createQuery() {
            // The sixteen placeholders are filled by position. The column list here, the index
            // used by each bind call below and the entity getter read for that index must stay
            // aligned. Adding a column means adding a placeholder, a name and a bind call at the
            // matching index.
            return "INSERT INTO `device_audio_processing_tasks` (`id`,`userId`,`sourceRecordId`,`deviceId`,`deviceDisplayNameSnapshot`,`remoteFileName`,`localAudioPath`,`audioDurationSec`,`status`,`progress`,`enhancementJobId`,`enhancementStage`,`failureMessage`,`contentId`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
          }

          // Binds each nullable field either as SQL NULL or as its value, at the 1-based index of
          // its column in the INSERT list. Text fields use bindText, while duration and progress
          // use bindDouble.
          @Override
          protected void bind(@NonNull final SQLiteStatement statement,
              @NonNull final DeviceAudioProcessingTaskEntity entity) {
            // A null id is passed on to SQLite as NULL and is not rejected here. Whether such a
            // row is accepted depends on the table's own constraints.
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
            if (entity.getSourceRecordId() == null) {
              statement.bindNull(3);
            } else {
              statement.bindText(3, entity.getSourceRecordId());
            }
            if (entity.getDeviceId() == null) {
              statement.bindNull(4);
            } else {
              statement.bindText(4, entity.getDeviceId());
            }
            if (entity.getDeviceDisplayNameSnapshot() == null) {
              statement.bindNull(5);
            } else {
              statement.bindText(5, entity.getDeviceDisplayNameSnapshot());
            }
            if (entity.getRemoteFileName() == null) {
              statement.bindNull(6);
            } else {
              statement.bindText(6, entity.getRemoteFileName());
            }
            if (entity.getLocalAudioPath() == null) {
              statement.bindNull(7);
            } else {
              statement.bindText(7, entity.getLocalAudioPath());
            }
            // Duration is a boxed Double on the entity, so it has to be checked for null before
            // unboxing. Passing a null getter result straight to bindDouble would throw
            // NullPointerException.
            if (entity.getAudioDurationSec() == null) {
              statement.bindNull(8);
            } else {
              statement.bindDouble(8, entity.getAudioDurationSec());
            }
            if (entity.getStatus() == null) {
              statement.bindNull(9);
            } else {
              statement.bindText(9, entity.getStatus());
            }
            // Progress follows the same null-then-unbox pattern as duration, for the same reason.
            if (entity.getProgress() == null) {
              statement.bindNull(10);
            } else {
              statement.bindDouble(10, entity.getProgress());
            }
            if (entity.getEnhancementJobId() == null) {
              statement.bindNull(11);
            } else {
              statement.bindText(11, entity.getEnhancementJobId());
            }
            if (entity.getEnhancementStage() == null) {
              statement.bindNull(12);
            } else {
              statement.bindText(12, entity.getEnhancementStage());
            }
            if (entity.getFailureMessage() == null) {
              statement.bindNull(13);
            } else {
              statement.bindText(13, entity.getFailureMessage());
            }
            if (entity.getContentId() == null) {
              statement.bindNull(14);
            } else {
              statement.bindText(14, entity.getContentId());
            }
            // Both timestamps are primitive long on the entity. They have no null branch and are
            // always bound as integers, so an entity with createdAtEpochMs 1700 stores exactly
            // 1700 in column 15.
            statement.bindLong(15, entity.getCreatedAtEpochMs());
            statement.bindLong(16, entity.getUpdatedAtEpochMs());
          }
        }, new EntityDeleteOrUpdateAdapter<DeviceAudioProcessingTaskEntity>() {
          // The update half of the upsert. It rewrites every column of the row whose id matches,
          // id included. A field that is null on the entity therefore becomes NULL in the table;
          // the old value is not kept.
          @Override
          @NonNull
          protected String createQuery() {
            // Seventeen placeholders: sixteen for the SET list and a final one for the WHERE
            // clause. That is why the id is bound twice.
            return "UPDATE `device_audio_processing_tasks` SET `id` = ?,`userId` = ?,`sourceRecordId` = ?,`deviceId` = ?,`deviceDisplayNameSnapshot` = ?,`remoteFileName` = ?,`localAudioPath` = ?,`audioDurationSec` = ?,`status` = ?,`progress` = ?,`enhancementJobId` = ?,`enhancementStage` = ?,`failureMessage` = ?,`contentId` = ?,`createdAtEpochMs` = ?,`updatedAtEpochMs` = ? WHERE `id` = ?";
          }

          // Binds indices 1 to 16 exactly as the insert adapter does, then binds index 17 for the
          // row match.
          @Override
          protected void bind(@NonNull final SQLiteStatement statement,
              @NonNull final DeviceAudioProcessingTaskEntity entity) {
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
            if (entity.getSourceRecordId() == null) {
              statement.bindNull(3);
            } else {
              statement.bindText(3, entity.getSourceRecordId());
            }
            if (entity.getDeviceId() == null) {
              statement.bindNull(4);
            } else {
              statement.bindText(4, entity.getDeviceId());
            }
            if (entity.getDeviceDisplayNameSnapshot() == null) {
              statement.bindNull(5);
            } else {
              statement.bindText(5, entity.getDeviceDisplayNameSnapshot());
            }
            if (entity.getRemoteFileName() == null) {
              statement.bindNull(6);
            } else {
              statement.bindText(6, entity.getRemoteFileName());
            }
            if (entity.getLocalAudioPath() == null) {
              statement.bindNull(7);
            } else {
              statement.bindText(7, entity.getLocalAudioPath());
            }
            if (entity.getAudioDurationSec() == null) {
              statement.bindNull(8);
            } else {
              statement.bindDouble(8, entity.getAudioDurationSec());
            }
            if (entity.getStatus() == null) {
              statement.bindNull(9);
            } else {
              statement.bindText(9, entity.getStatus());
            }
            if (entity.getProgress() == null) {
              statement.bindNull(10);
            } else {
              statement.bindDouble(10, entity.getProgress());
            }
            if (entity.getEnhancementJobId() == null) {
              statement.bindNull(11);
            } else {
              statement.bindText(11, entity.getEnhancementJobId());
            }
            if (entity.getEnhancementStage() == null) {
              statement.bindNull(12);
            } else {
              statement.bindText(12, entity.getEnhancementStage());
            }
            if (entity.getFailureMessage() == null) {
              statement.bindNull(13);
            } else {
              statement.bindText(13, entity.getFailureMessage());
            }
            if (entity.getContentId() == null) {
              statement.bindNull(14);
            } else {
              statement.bindText(14, entity.getContentId());
            }
            // As in the insert, the timestamps are bound without a null check because the entity
            // holds them as primitive long.
            statement.bindLong(15, entity.getCreatedAtEpochMs());
            statement.bindLong(16, entity.getUpdatedAtEpochMs());
            // This is the WHERE id = ? parameter. A null id binds NULL here, and NULL never equals
            // anything in SQL, so the update then matches no row.
            if (entity.getId() == null) {
              statement.bindNull(17);
            } else {
              statement.bindText(17, entity.getId());
            }
          }
        });
  }

  // Runs the upsert as a suspending write. The flags passed to performSuspending mark the work as
  // not read-only and wrapped in a transaction, so the insert attempt and any fallback update
  // commit or roll back together. The result reaches the Kotlin caller through the continuation.
  @Override
  public Object upsert(final DeviceAudioProcessingTaskEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Passes the adapter the connection supplied by performSuspending, so the adapter's
      // statements run inside the surrounding transaction.
      __upsertAdapterOfDeviceAudioProcessingTaskEntity.upsert(_connection, item);
      // Unit.INSTANCE is the value the suspending call completes with, since the upsert has
      // nothing to return.
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns a cold Flow that runs the query when collected. It runs the query again whenever Room
  // sees the device_audio_processing_tasks table invalidated, such as after an upsert or any
  // delete in this class, and emits a fresh list each time.
  @Override
  public Flow<List<DeviceAudioProcessingTaskEntity>> observeByUserId(final String userId) {
    // Orders by newest update first, with createdAtEpochMs breaking ties. For example, rows
    // (updated 300, created 10), (updated 200, created 80) and (updated 200, created 50) come out
    // in exactly that order. SQLite ignores the surrounding whitespace and newlines in the string.
    final String _sql = "\n"
            + "        SELECT * FROM device_audio_processing_tasks\n"
            + "        WHERE userId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // The table-name array is what Room watches for invalidation. Only changes to the tables
    // listed here cause the flow to emit again. The false flag means each run of the query is not
    // wrapped in a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"device_audio_processing_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The parameter index is 1-based, matching the single placeholder in the WHERE clause.
        int _argIndex = 1;
        // With a null userId the clause becomes userId = NULL, which SQL never treats as true. The
        // flow then emits empty lists; it does not return rows whose userId is null.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // Because the query uses SELECT *, columns are found by name rather than by assumed
        // position. getColumnIndexOrThrow throws if a column is missing, so a table that no longer
        // matches the entity fails loudly instead of reading the wrong column.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfSourceRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceRecordId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfEnhancementJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementJobId");
        final int _columnIndexOfEnhancementStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementStage");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // A new list is built for every run. If no rows match, the empty list is returned, never
        // null.
        final List<DeviceAudioProcessingTaskEntity> _result = new ArrayList<DeviceAudioProcessingTaskEntity>();
        // step moves forward one row at a time and returns false after the last one. The loop
        // therefore builds one entity per matching row, in the ORDER BY order.
        while (_stmt.step()) {
          final DeviceAudioProcessingTaskEntity _item;
          final String _tmpId;
          // Each nullable column is tested with isNull before it is read, so SQL NULL becomes Java
          // null rather than an empty string or zero.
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
          final String _tmpSourceRecordId;
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null;
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId);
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
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          // Real columns are read into a boxed Double, so a NULL duration stays null on the entity
          // instead of turning into 0.0.
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpEnhancementJobId;
          if (_stmt.isNull(_columnIndexOfEnhancementJobId)) {
            _tmpEnhancementJobId = null;
          } else {
            _tmpEnhancementJobId = _stmt.getText(_columnIndexOfEnhancementJobId);
          }
          final String _tmpEnhancementStage;
          if (_stmt.isNull(_columnIndexOfEnhancementStage)) {
            _tmpEnhancementStage = null;
          } else {
            _tmpEnhancementStage = _stmt.getText(_columnIndexOfEnhancementStage);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          // The timestamps are read without a null check because the entity stores them as
          // primitive long.
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          // The arguments follow the entity constructor's parameter order, which is the same
          // column order the insert adapter binds.
          _item = new DeviceAudioProcessingTaskEntity(_tmpId,_tmpUserId,_tmpSourceRecordId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpLocalAudioPath,_tmpAudioDurationSec,_tmpStatus,_tmpProgress,_tmpEnhancementJobId,_tmpEnhancementStage,_tmpFailureMessage,_tmpContentId,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        // The list is handed back to FlowUtil, which emits it to the collector.
        return _result;
      } finally {
        // Closing in finally releases the statement even if a column lookup or read throws, before
        // the connection goes back to Room.
        _stmt.close();
      }
    });
  }

  // The one-shot form of observeByUserId. It uses the same query, the same ordering and the same
  // behaviour for a null userId, but suspends until the list has been read and then completes
  // once.
  @Override
  public Object listByUserId(final String userId,
      final Continuation<? super List<DeviceAudioProcessingTaskEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM device_audio_processing_tasks\n"
            + "        WHERE userId = ?\n"
            + "        ORDER BY updatedAtEpochMs DESC, createdAtEpochMs DESC\n"
            + "        ";
    // Marks the work as read-only and not wrapped in a transaction, the opposite of the write
    // flags used by upsert and the deletes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfSourceRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceRecordId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfEnhancementJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementJobId");
        final int _columnIndexOfEnhancementStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementStage");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final List<DeviceAudioProcessingTaskEntity> _result = new ArrayList<DeviceAudioProcessingTaskEntity>();
        while (_stmt.step()) {
          final DeviceAudioProcessingTaskEntity _item;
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
          final String _tmpSourceRecordId;
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null;
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId);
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
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpEnhancementJobId;
          if (_stmt.isNull(_columnIndexOfEnhancementJobId)) {
            _tmpEnhancementJobId = null;
          } else {
            _tmpEnhancementJobId = _stmt.getText(_columnIndexOfEnhancementJobId);
          }
          final String _tmpEnhancementStage;
          if (_stmt.isNull(_columnIndexOfEnhancementStage)) {
            _tmpEnhancementStage = null;
          } else {
            _tmpEnhancementStage = _stmt.getText(_columnIndexOfEnhancementStage);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new DeviceAudioProcessingTaskEntity(_tmpId,_tmpUserId,_tmpSourceRecordId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpLocalAudioPath,_tmpAudioDurationSec,_tmpStatus,_tmpProgress,_tmpEnhancementJobId,_tmpEnhancementStage,_tmpFailureMessage,_tmpContentId,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Completes with the first matching task. When no row has that sourceRecordId, it completes with
  // null.
  @Override
  public Object getBySourceRecordId(final String sourceRecordId,
      final Continuation<? super DeviceAudioProcessingTaskEntity> $completion) {
    // LIMIT 1 has no ORDER BY. If several rows share a sourceRecordId, SQLite returns one of them
    // with no guaranteed choice, so callers receive at most one entity.
    final String _sql = "\n"
            + "        SELECT * FROM device_audio_processing_tasks\n"
            + "        WHERE sourceRecordId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null sourceRecordId compares as unknown against every row, so the query finds nothing
        // and the method completes with null.
        if (sourceRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sourceRecordId);
        }
        // Columns are looked up by name for the same reason as in the list queries.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfSourceRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceRecordId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfDeviceDisplayNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDisplayNameSnapshot");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteFileName");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfEnhancementJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementJobId");
        final int _columnIndexOfEnhancementStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enhancementStage");
        final int _columnIndexOfFailureMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureMessage");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final DeviceAudioProcessingTaskEntity _result;
        // A single step reads only the first row, if there is one. An empty result sends control
        // to the else branch, which sets the result to null.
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
          final String _tmpSourceRecordId;
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null;
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId);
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
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final Double _tmpProgress;
          if (_stmt.isNull(_columnIndexOfProgress)) {
            _tmpProgress = null;
          } else {
            _tmpProgress = _stmt.getDouble(_columnIndexOfProgress);
          }
          final String _tmpEnhancementJobId;
          if (_stmt.isNull(_columnIndexOfEnhancementJobId)) {
            _tmpEnhancementJobId = null;
          } else {
            _tmpEnhancementJobId = _stmt.getText(_columnIndexOfEnhancementJobId);
          }
          final String _tmpEnhancementStage;
          if (_stmt.isNull(_columnIndexOfEnhancementStage)) {
            _tmpEnhancementStage = null;
          } else {
            _tmpEnhancementStage = _stmt.getText(_columnIndexOfEnhancementStage);
          }
          final String _tmpFailureMessage;
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null;
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _result = new DeviceAudioProcessingTaskEntity(_tmpId,_tmpUserId,_tmpSourceRecordId,_tmpDeviceId,_tmpDeviceDisplayNameSnapshot,_tmpRemoteFileName,_tmpLocalAudioPath,_tmpAudioDurationSec,_tmpStatus,_tmpProgress,_tmpEnhancementJobId,_tmpEnhancementStage,_tmpFailureMessage,_tmpContentId,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          _result = null;
        }
        // The result is either the entity built from the first row or null.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every task whose sourceRecordId matches. Deleting zero rows is not an error, and the
  // call still completes with Unit.
  @Override
  public Object deleteBySourceRecordId(final String sourceRecordId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "\n"
            + "        DELETE FROM device_audio_processing_tasks\n"
            + "        WHERE sourceRecordId = ?\n"
            + "        ";
    // Uses the write flags: not read-only and run inside a transaction. The change to the table
    // then prompts any collecting observeByUserId flow to run its query again.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sourceRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sourceRecordId);
        }
        // A single step runs the DELETE. A DELETE produces no result rows, so the boolean that
        // step returns is ignored.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every task with the given status string, across all users. A null status matches no
  // row, so nothing is deleted.
  @Override
  public Object deleteByStatus(final String status, final Continuation<? super Unit> $completion) {
    final String _sql = "\n"
            + "        DELETE FROM device_audio_processing_tasks\n"
            + "        WHERE status = ?\n"
            + "        ";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        // As with deleteBySourceRecordId, one step runs the statement and the number of rows
        // removed is not reported.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes tasks that have the given status and an updatedAtEpochMs at or before the cutoff. The
  // bound is inclusive: with updatedBeforeEpochMs 1000, a row updated at 1000 is deleted, while
  // one updated at 1001 is kept.
  @Override
  public Object deleteByStatusUpdatedBefore(final String status, final long updatedBeforeEpochMs,
      final Continuation<? super Unit> $completion) {
    // Both conditions must hold. A row with a different status is kept however old its timestamp
    // is.
    final String _sql = "\n"
            + "        DELETE FROM device_audio_processing_tasks\n"
            + "        WHERE status = ? AND updatedAtEpochMs <= ?\n"
            + "        ";
    // Uses the same write flags as the other deletes, so the removal is transactional and
    // invalidates observers of the table.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        // The cutoff is a primitive long, so it is always bound as an integer at the second
        // placeholder and has no null case.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedBeforeEpochMs);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reports the type converters this DAO relies on. The list is empty because every column here
  // maps directly to text, real or integer storage through the statement's own bind and get
  // methods.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
