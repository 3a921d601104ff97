/*
 * Reads and writes one sync_state row per user through a RoomDatabase. upsert hands the entity to
 * an upsert adapter that pairs an INSERT with an UPDATE matched on userId. get runs a one-row
 * SELECT and maps its columns back into a SyncStateEntity. Both calls go through
 * DBUtil.performSuspending, so callers suspend until the database work is done. The upsert runs on
 * a writable connection inside a transaction, and the read runs on a read-only connection without
 * one.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.SyncStateEntity;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the sync_state table, which holds at most one row per user keyed by userId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncStateDao_Impl implements SyncStateDao {
  // The database both methods run against; the upsert adapter is built once below and reused on
  // every call.
  private final RoomDatabase __db;

  private final EntityUpsertAdapter<SyncStateEntity> __upsertAdapterOfSyncStateEntity;

  public SyncStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Upsert tries the INSERT first and falls back to the UPDATE when the userId already has a
    // row, so each user keeps exactly one sync state row.
    this.__upsertAdapterOfSyncStateEntity = new EntityUpsertAdapter<SyncStateEntity>(new EntityInsertAdapter<SyncStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind positions below: 1 is userId, 2 is
        // lastServerTimeEpochMs, 3 is updatedAtEpochMs.
        return "INSERT INTO `sync_state` (`userId`,`lastServerTimeEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        // A null lastServerTimeEpochMs binds SQL NULL, meaning no server time is recorded yet.
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getLastServerTimeEpochMs() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getLastServerTimeEpochMs());
        }
        // updatedAtEpochMs is a primitive long, so it has no null branch and is always bound as a
        // number.
        statement.bindLong(3, entity.getUpdatedAtEpochMs());
      }
    }, new EntityDeleteOrUpdateAdapter<SyncStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The key is userId: written at position 1 and matched again at position 4.
        return "UPDATE `sync_state` SET `userId` = ?,`lastServerTimeEpochMs` = ?,`updatedAtEpochMs` = ? WHERE `userId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getLastServerTimeEpochMs() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getLastServerTimeEpochMs());
        }
        statement.bindLong(3, entity.getUpdatedAtEpochMs());
        // Position 4 gets the same userId as position 1, so the UPDATE finds the existing row by
        // its key and writes that key back unchanged.
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUserId());
        }
      }
    });
  }

  @Override
  public Object upsert(final SyncStateEntity state, final Continuation<? super Unit> $completion) {
    // false means a writable connection and true means a transaction, so the insert attempt and
    // any fallback update commit or roll back together; the lambda returns Unit.INSTANCE because
    // the suspending method returns Unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfSyncStateEntity.upsert(_connection, state);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object get(final String userId, final Continuation<? super SyncStateEntity> $completion) {
    // LIMIT 1 stops the read after the first match; with userId as the key there is at most one.
    final String _sql = "SELECT * FROM sync_state WHERE userId = ? LIMIT 1";
    // true means a read-only connection and false means no transaction, since the method runs a
    // single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // Columns are found by name, so the order of SELECT * does not matter; a missing column
        // throws instead of reading the wrong one.
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfLastServerTimeEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastServerTimeEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // No row for this user gives a null result, not an exception.
        final SyncStateEntity _result;
        // step() moves to the first result row and returns false when the user has no row.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final Long _tmpLastServerTimeEpochMs;
          // A SQL NULL comes back as a null Long, so "no server time recorded" survives the round
          // trip.
          if (_stmt.isNull(_columnIndexOfLastServerTimeEpochMs)) {
            _tmpLastServerTimeEpochMs = null;
          } else {
            _tmpLastServerTimeEpochMs = _stmt.getLong(_columnIndexOfLastServerTimeEpochMs);
          }
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _result = new SyncStateEntity(_tmpUserId,_tmpLastServerTimeEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even when binding or reading
        // throws.
        _stmt.close();
      }
    }, $completion);
  }

  // This DAO needs no type converters. Every column maps to a String or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because the DAO declares no type converters.
    return Collections.emptyList();
  }
}
