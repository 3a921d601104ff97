/*
 * Stores and observes folder records in the folders table of a Room database, and pairs each
 * folder with a count of the contents rows filed under it. Writes and one-shot reads run through
 * DBUtil.performSuspending on a borrowed connection. The two observe methods instead return Flows
 * from FlowUtil.createFlow that re-run their query whenever a watched table is invalidated. Both
 * upsert methods share one adapter set up in the constructor. Reads resolve column positions by
 * name, map each row to a FolderEntity and close the statement in a finally block. deleteNotIn and
 * deleteAll can empty the table.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.FolderEntity;
import ai.zalberia.app.core.database.model.FolderWithCount;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the folders table. Every entity read maps the same nine columns, and the bind
 * positions, column lists and entity constructor order must all change together when a column is
 * added or renamed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderDao_Impl implements FolderDao {
  // The database for every call. It also provides the table invalidation that the observe Flows
  // listen to before they re-run.
  private final RoomDatabase __db;

  // Shared by upsert and upsertAll. Both of its statements are set up once in the constructor and
  // reused for every write.
  private final EntityUpsertAdapter<FolderEntity> __upsertAdapterOfFolderEntity;

  // Only SQL text and bind logic are set up here; nothing touches the database until a method is
  // called.
  public FolderDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Upsert tries the INSERT first and falls back to the UPDATE on a key conflict, so a folder
    // with an existing id is overwritten in full, including contentCount, not merged.
    this.__upsertAdapterOfFolderEntity = new EntityUpsertAdapter<FolderEntity>(new EntityInsertAdapter<FolderEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The 9 placeholders map one to one onto bind positions 1 to 9 in bind below.
        return "INSERT INTO `folders` (`id`,`title`,`color`,`emoji`,`orderIndex`,`indexMarkdown`,`createdAtEpochMs`,`updatedAtEpochMs`,`contentCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FolderEntity entity) {
        // orderIndex and contentCount are nullable Integers widened to long for binding; on read
        // they are narrowed back with an int cast.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getColor() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getColor());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getEmoji());
        }
        if (entity.getOrderIndex() == null) {
          statement.bindNull(5);
        } else {
          // intValue unboxes the Integer, and the int widens to long without loss. An orderIndex
          // of 3 binds 3, while a null orderIndex stores NULL and reads back as null, not 0.
          statement.bindLong(5, entity.getOrderIndex().intValue());
        }
        if (entity.getIndexMarkdown() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getIndexMarkdown());
        }
        // The two timestamps are primitive longs and are always bound. observeFoldersWithCount
        // sorts on createdAtEpochMs.
        statement.bindLong(7, entity.getCreatedAtEpochMs());
        statement.bindLong(8, entity.getUpdatedAtEpochMs());
        if (entity.getContentCount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getContentCount().intValue());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<FolderEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is written at position 1 and matched again at position 10 in the WHERE clause.
        return "UPDATE `folders` SET `id` = ?,`title` = ?,`color` = ?,`emoji` = ?,`orderIndex` = ?,`indexMarkdown` = ?,`createdAtEpochMs` = ?,`updatedAtEpochMs` = ?,`contentCount` = ? WHERE `id` = ?";
      }

      // Positions 1 to 9 repeat the insert binding. A column change has to be made in both bind
      // methods and both SQL strings.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FolderEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getColor() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getColor());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getEmoji());
        }
        if (entity.getOrderIndex() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getOrderIndex().intValue());
        }
        if (entity.getIndexMarkdown() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getIndexMarkdown());
        }
        statement.bindLong(7, entity.getCreatedAtEpochMs());
        statement.bindLong(8, entity.getUpdatedAtEpochMs());
        if (entity.getContentCount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getContentCount().intValue());
        }
        // The entity's own id is bound again for the WHERE match, so only the row with this id is
        // rewritten. SET id writes the same value back, so the row never moves to another id.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getId());
        }
      }
    });
  }

  // Inserts one folder, or updates it on a conflict, in a writable transaction. The Object return
  // follows the Kotlin suspend convention, with Unit delivered through the Continuation.
  @Override
  public Object upsert(final FolderEntity item, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfFolderEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<FolderEntity> items,
      final Continuation<? super Unit> $completion) {
    // The whole list is upserted in one transaction; a failure partway rolls back the earlier
    // items.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Items are handled one at a time in list order. When two items share an id, the row ends
      // with the values of the later one.
      __upsertAdapterOfFolderEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<FolderWithCount>> observeFoldersWithCount() {
    // The SQL is kept exactly as declared on the interface: each folder with the number of local
    // contents filed in it as localCount.
    final String _sql = "SELECT folders.*, (SELECT COUNT(*) FROM contents WHERE contents.folderId = folders.id) AS localCount FROM folders ORDER BY createdAtEpochMs DESC";
    // @Transaction: passing true runs each emission's read in one transaction. The flow re-runs
    // whenever the folders or contents table is invalidated.
    return FlowUtil.createFlow(__db, true, new String[] {"folders", "contents"}, (_connection) -> {
      // The statement is prepared and closed again on every re-run of the flow, so no statement
      // outlives a single emission.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emoji");
        final int _columnIndexOfOrderIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderIndex");
        final int _columnIndexOfIndexMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexMarkdown");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final int _columnIndexOfContentCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentCount");
        // localCount is not a folders column, so it is looked up without throwing: a result that
        // lacks it reads as 0, which callers treat as "no local count" and fall back to the
        // folder's own contentCount.
        final int _columnIndexOfLocalCount = SQLiteStatementUtil.getColumnIndex(_stmt, "localCount");
        // Each row becomes one FolderWithCount. The correlated subquery counts per folder: a
        // folder whose id appears as folderId in 4 contents rows gets localCount 4. A folder with
        // none gets 0, because COUNT(*) over no rows is 0, not NULL.
        final List<FolderWithCount> _result = new ArrayList<FolderWithCount>();
        // Rows arrive newest first by createdAtEpochMs. Folders with equal timestamps come in no
        // defined order.
        while (_stmt.step()) {
          final FolderWithCount _item;
          final FolderEntity _tmpFolder;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          final String _tmpEmoji;
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji);
          }
          final Integer _tmpOrderIndex;
          if (_stmt.isNull(_columnIndexOfOrderIndex)) {
            _tmpOrderIndex = null;
          } else {
            // orderIndex is read as a long and cast to int, the reverse of the widening in bind.
            _tmpOrderIndex = (int) (_stmt.getLong(_columnIndexOfOrderIndex));
          }
          final String _tmpIndexMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexMarkdown)) {
            _tmpIndexMarkdown = null;
          } else {
            _tmpIndexMarkdown = _stmt.getText(_columnIndexOfIndexMarkdown);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          final Integer _tmpContentCount;
          if (_stmt.isNull(_columnIndexOfContentCount)) {
            _tmpContentCount = null;
          } else {
            _tmpContentCount = (int) (_stmt.getLong(_columnIndexOfContentCount));
          }
          // The first nine columns build the entity. localCount is read separately and wrapped
          // alongside it; it is not stored on FolderEntity.
          _tmpFolder = new FolderEntity(_tmpId,_tmpTitle,_tmpColor,_tmpEmoji,_tmpOrderIndex,_tmpIndexMarkdown,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpContentCount);
          final int _tmpLocalCount;
          // getColumnIndex returns -1 for a missing column. The SQL above always includes the
          // localCount alias, so the 0 branch applies only if that query text changes.
          if (_columnIndexOfLocalCount == -1) {
            _tmpLocalCount = 0;
          } else {
            _tmpLocalCount = (int) (_stmt.getLong(_columnIndexOfLocalCount));
          }
          _item = new FolderWithCount(_tmpFolder,_tmpLocalCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Watches only the folders table, so changes to contents do not re-run this query. The false
  // argument means each run reads without a transaction.
  @Override
  public Flow<FolderEntity> observeById(final String folderId) {
    final String _sql = "SELECT * FROM folders WHERE id = ? LIMIT 1";
    // Emits null while no folder has this id, and again after the folder is deleted.
    return FlowUtil.createFlow(__db, false, new String[] {"folders"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null folderId binds NULL, which `id = NULL` never matches, so the flow emits only
        // null.
        if (folderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, folderId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emoji");
        final int _columnIndexOfOrderIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderIndex");
        final int _columnIndexOfIndexMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexMarkdown");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final int _columnIndexOfContentCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentCount");
        final FolderEntity _result;
        // One step is enough because LIMIT 1 allows at most one row.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          final String _tmpEmoji;
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji);
          }
          final Integer _tmpOrderIndex;
          if (_stmt.isNull(_columnIndexOfOrderIndex)) {
            _tmpOrderIndex = null;
          } else {
            _tmpOrderIndex = (int) (_stmt.getLong(_columnIndexOfOrderIndex));
          }
          final String _tmpIndexMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexMarkdown)) {
            _tmpIndexMarkdown = null;
          } else {
            _tmpIndexMarkdown = _stmt.getText(_columnIndexOfIndexMarkdown);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          final Integer _tmpContentCount;
          if (_stmt.isNull(_columnIndexOfContentCount)) {
            _tmpContentCount = null;
          } else {
            _tmpContentCount = (int) (_stmt.getLong(_columnIndexOfContentCount));
          }
          _result = new FolderEntity(_tmpId,_tmpTitle,_tmpColor,_tmpEmoji,_tmpOrderIndex,_tmpIndexMarkdown,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpContentCount);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every folder id in no defined order. An empty table gives an empty list.
  @Override
  public Object getAllIds(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT id FROM folders";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single-column result is read by position 0.
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // A NULL id is kept as a null entry in the list rather than skipped.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Uses the same query and mapping as observeById, but reads once. It returns the current row or
  // null and does not watch for later changes.
  @Override
  public Object getById(final String folderId,
      final Continuation<? super FolderEntity> $completion) {
    final String _sql = "SELECT * FROM folders WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null folderId binds NULL and always yields a null result.
        if (folderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, folderId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emoji");
        final int _columnIndexOfOrderIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderIndex");
        final int _columnIndexOfIndexMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexMarkdown");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final int _columnIndexOfContentCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentCount");
        // No row gives a null result, not an exception.
        final FolderEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          final String _tmpEmoji;
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji);
          }
          final Integer _tmpOrderIndex;
          if (_stmt.isNull(_columnIndexOfOrderIndex)) {
            _tmpOrderIndex = null;
          } else {
            _tmpOrderIndex = (int) (_stmt.getLong(_columnIndexOfOrderIndex));
          }
          final String _tmpIndexMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexMarkdown)) {
            _tmpIndexMarkdown = null;
          } else {
            _tmpIndexMarkdown = _stmt.getText(_columnIndexOfIndexMarkdown);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          final Integer _tmpContentCount;
          if (_stmt.isNull(_columnIndexOfContentCount)) {
            _tmpContentCount = null;
          } else {
            _tmpContentCount = (int) (_stmt.getLong(_columnIndexOfContentCount));
          }
          _result = new FolderEntity(_tmpId,_tmpTitle,_tmpColor,_tmpEmoji,_tmpOrderIndex,_tmpIndexMarkdown,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpContentCount);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteByIds(final List<String> ids, final Continuation<? super Unit> $completion) {
    // The SQL is built per call because the IN list needs one placeholder per id. An empty list
    // yields `IN ()` and deletes nothing.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM folders WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Ids are bound in list order. A null entry matches nothing, and the other ids are still
        // deleted.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteNotIn(final List<String> ids, final Continuation<? super Unit> $completion) {
    // An empty list yields `NOT IN ()`, which is true for every row, so every folder is deleted.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM folders WHERE id NOT IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // With ids a and b, every folder except those two is deleted. If any entry is null, the
        // list contains NULL and `id NOT IN (..., NULL)` is never true, so nothing is deleted.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every folder row in one writable transaction. Afterwards observeFoldersWithCount emits
  // an empty list and observeById emits null.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM folders";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // This DAO needs no type converters. Every column maps to a String, an Integer or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns the shared immutable empty list, so adding to it throws
    // UnsupportedOperationException.
    return Collections.emptyList();
  }
}
