/*
 * Stores and looks up file records in the file_storages table of a Room database, covering remote
 * storage fields, a local path, a download state and a download error. Every method hands its SQL
 * to DBUtil.performSuspending, which lends a connection for that call only: writes ask for a
 * writable, transactional one and reads for a read-only one with no transaction. Both upsert
 * methods share one adapter whose INSERT and UPDATE statements are set up in the constructor. Each
 * read prepares a statement, binds arguments from position 1, resolves column positions by name,
 * steps through the rows into entities and closes the statement in a finally block.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.FileStorageEntity;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the file_storages table. Every read maps the same thirteen columns, and the bind
 * positions, column lists and entity constructor order must all change together when a column is
 * added or renamed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FileStorageDao_Impl implements FileStorageDao {
  // The database every method runs against. No connection is kept in a field; each call borrows
  // one through performSuspending, so no connection state carries over from one call to the next.
  private final RoomDatabase __db;

  // Set once in the constructor and shared by upsert and upsertAll. It holds an INSERT and an
  // UPDATE, and each bind method must stay in step with the column list of its own SQL text.
  private final EntityUpsertAdapter<FileStorageEntity> __upsertAdapterOfFileStorageEntity;

  // Only the SQL text and bind logic are prepared here; nothing touches the database until a DAO
  // method is called.
  public FileStorageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Upsert tries the INSERT first and falls back to the UPDATE on a key conflict, so a row with
    // an existing id is overwritten in full, not merged.
    this.__upsertAdapterOfFileStorageEntity = new EntityUpsertAdapter<FileStorageEntity>(new EntityInsertAdapter<FileStorageEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // No conflict clause: the conflict is what sends the upsert adapter to the UPDATE below.
        // The 13 placeholders map one to one onto bind positions 1 to 13.
        return "INSERT INTO `file_storages` (`id`,`contentId`,`fileName`,`fileSize`,`mimeType`,`originalName`,`r2Key`,`r2Url`,`r2Bucket`,`uploadedAtEpochMs`,`localPath`,`downloadState`,`downloadError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Bind positions follow the column list in createQuery above. A text value bound at the
      // wrong position lands in another text column without any error, so the column list and this
      // method must change together.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FileStorageEntity entity) {
        // localPath and downloadError are the only nullable columns; they bind SQL NULL when
        // absent. fileSize and uploadedAtEpochMs are primitive longs and are always bound.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getContentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getContentId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFileName());
        }
        statement.bindLong(4, entity.getFileSize());
        if (entity.getMimeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMimeType());
        }
        if (entity.getOriginalName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOriginalName());
        }
        if (entity.getR2Key() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getR2Key());
        }
        if (entity.getR2Url() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getR2Url());
        }
        if (entity.getR2Bucket() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getR2Bucket());
        }
        // Position 10 is the tenth column in the INSERT list, between r2Bucket at 9 and localPath
        // at 11.
        statement.bindLong(10, entity.getUploadedAtEpochMs());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        if (entity.getDownloadState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDownloadState());
        }
        if (entity.getDownloadError() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getDownloadError());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<FileStorageEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is written at position 1 and matched again at position 14 in the WHERE clause.
        return "UPDATE `file_storages` SET `id` = ?,`contentId` = ?,`fileName` = ?,`fileSize` = ?,`mimeType` = ?,`originalName` = ?,`r2Key` = ?,`r2Url` = ?,`r2Bucket` = ?,`uploadedAtEpochMs` = ?,`localPath` = ?,`downloadState` = ?,`downloadError` = ? WHERE `id` = ?";
      }

      // Positions 1 to 13 are bound exactly as in the insert bind above; only position 14 is
      // extra. A column change has to be made in both bind methods and both SQL strings.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FileStorageEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getContentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getContentId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFileName());
        }
        statement.bindLong(4, entity.getFileSize());
        if (entity.getMimeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMimeType());
        }
        if (entity.getOriginalName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOriginalName());
        }
        if (entity.getR2Key() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getR2Key());
        }
        if (entity.getR2Url() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getR2Url());
        }
        if (entity.getR2Bucket() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getR2Bucket());
        }
        statement.bindLong(10, entity.getUploadedAtEpochMs());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        if (entity.getDownloadState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getDownloadState());
        }
        if (entity.getDownloadError() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getDownloadError());
        }
        // The entity's own id is bound again for the WHERE match, so this UPDATE rewrites only the
        // row whose key caused the insert conflict. Because SET id writes back that same value,
        // the update never moves a row to a different id.
        if (entity.getId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getId());
        }
      }
    });
  }

  // The Object return type follows the Kotlin suspend convention: the call either returns its
  // result at once or returns a suspension marker and later delivers Unit through the
  // Continuation.
  @Override
  public Object upsert(final FileStorageEntity item, final Continuation<? super Unit> $completion) {
    // Writable connection inside a transaction, so the insert attempt and any update fallback
    // commit or roll back together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfFileStorageEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<FileStorageEntity> items,
      final Continuation<? super Unit> $completion) {
    // The whole list is upserted in one transaction; a failure partway rolls back the earlier
    // items.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter handles the items one at a time in list order. When two items share an id, the
      // first is inserted and the second takes the update path, so the row ends with the later
      // item's values.
      __upsertAdapterOfFileStorageEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getByIds(final List<String> ids,
      final Continuation<? super List<FileStorageEntity>> $completion) {
    // The SQL is built per call because the IN list needs one placeholder per id. An empty list
    // yields `IN ()`, which matches nothing.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM file_storages WHERE id IN (");
    final int _inputSize = ids.size();
    // appendPlaceholders writes one `?` per id, separated by commas: three ids give `... IN
    // (?,?,?)`. The binding loop below must bind exactly _inputSize values to fill them.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Passing true, false requests a read-only connection and no transaction, since one SELECT is
    // a single read. The SQL text is fixed here before the lambda runs, and the lambda reads the
    // ids list again for binding, so the list must keep its size until the call completes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Ids are bound in list order from position 1. A null entry binds NULL, and `id IN (NULL)`
        // is never true in SQL, so a null id adds no row. A repeated id does not repeat rows,
        // because IN only tests membership. There is no ORDER BY, so rows need not come back in
        // the order of the ids.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // Column positions are resolved by name once, before any step, so the column order of
        // SELECT * does not matter. A column missing from the table throws here, so a partial
        // entity is never built.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfOriginalName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalName");
        final int _columnIndexOfR2Key = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Key");
        final int _columnIndexOfR2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Url");
        final int _columnIndexOfR2Bucket = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Bucket");
        final int _columnIndexOfUploadedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadedAtEpochMs");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDownloadState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadState");
        final int _columnIndexOfDownloadError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadError");
        final List<FileStorageEntity> _result = new ArrayList<FileStorageEntity>();
        // Each step moves to the next row and returns false after the last one. No match leaves
        // _result as an empty list, not null.
        while (_stmt.step()) {
          final FileStorageEntity _item_1;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final long _tmpFileSize;
          // fileSize is read without a null check. SQLite returns 0 when a NULL integer column is
          // read as a long, so a NULL size reaches the entity as 0.
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final String _tmpOriginalName;
          if (_stmt.isNull(_columnIndexOfOriginalName)) {
            _tmpOriginalName = null;
          } else {
            _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName);
          }
          final String _tmpR2Key;
          if (_stmt.isNull(_columnIndexOfR2Key)) {
            _tmpR2Key = null;
          } else {
            _tmpR2Key = _stmt.getText(_columnIndexOfR2Key);
          }
          final String _tmpR2Url;
          if (_stmt.isNull(_columnIndexOfR2Url)) {
            _tmpR2Url = null;
          } else {
            _tmpR2Url = _stmt.getText(_columnIndexOfR2Url);
          }
          final String _tmpR2Bucket;
          if (_stmt.isNull(_columnIndexOfR2Bucket)) {
            _tmpR2Bucket = null;
          } else {
            _tmpR2Bucket = _stmt.getText(_columnIndexOfR2Bucket);
          }
          final long _tmpUploadedAtEpochMs;
          _tmpUploadedAtEpochMs = _stmt.getLong(_columnIndexOfUploadedAtEpochMs);
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDownloadState;
          if (_stmt.isNull(_columnIndexOfDownloadState)) {
            _tmpDownloadState = null;
          } else {
            _tmpDownloadState = _stmt.getText(_columnIndexOfDownloadState);
          }
          final String _tmpDownloadError;
          if (_stmt.isNull(_columnIndexOfDownloadError)) {
            _tmpDownloadError = null;
          } else {
            _tmpDownloadError = _stmt.getText(_columnIndexOfDownloadError);
          }
          // Arguments follow the entity constructor's parameter order, which here mirrors the
          // INSERT column order. Swapping two String arguments would still compile and would mix
          // up fields without any error.
          _item_1 = new FileStorageEntity(_tmpId,_tmpContentId,_tmpFileName,_tmpFileSize,_tmpMimeType,_tmpOriginalName,_tmpR2Key,_tmpR2Url,_tmpR2Bucket,_tmpUploadedAtEpochMs,_tmpLocalPath,_tmpDownloadState,_tmpDownloadError);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup throws or
        // mapping fails partway.
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one row by exact id. LIMIT 1 lets SQLite stop after the first match.
  @Override
  public Object getById(final String id,
      final Continuation<? super FileStorageEntity> $completion) {
    final String _sql = "SELECT * FROM file_storages WHERE id = ? LIMIT 1";
    // A read-only connection with no transaction, the same as the other single-statement reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, and `id = NULL` is never true, so a null id always yields a null
        // result.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfOriginalName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalName");
        final int _columnIndexOfR2Key = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Key");
        final int _columnIndexOfR2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Url");
        final int _columnIndexOfR2Bucket = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Bucket");
        final int _columnIndexOfUploadedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadedAtEpochMs");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDownloadState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadState");
        final int _columnIndexOfDownloadError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadError");
        // No row gives a null result, not an exception.
        final FileStorageEntity _result;
        // Only one step is taken; with LIMIT 1 there is never a second row.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final String _tmpOriginalName;
          if (_stmt.isNull(_columnIndexOfOriginalName)) {
            _tmpOriginalName = null;
          } else {
            _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName);
          }
          final String _tmpR2Key;
          if (_stmt.isNull(_columnIndexOfR2Key)) {
            _tmpR2Key = null;
          } else {
            _tmpR2Key = _stmt.getText(_columnIndexOfR2Key);
          }
          final String _tmpR2Url;
          if (_stmt.isNull(_columnIndexOfR2Url)) {
            _tmpR2Url = null;
          } else {
            _tmpR2Url = _stmt.getText(_columnIndexOfR2Url);
          }
          final String _tmpR2Bucket;
          if (_stmt.isNull(_columnIndexOfR2Bucket)) {
            _tmpR2Bucket = null;
          } else {
            _tmpR2Bucket = _stmt.getText(_columnIndexOfR2Bucket);
          }
          final long _tmpUploadedAtEpochMs;
          _tmpUploadedAtEpochMs = _stmt.getLong(_columnIndexOfUploadedAtEpochMs);
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDownloadState;
          if (_stmt.isNull(_columnIndexOfDownloadState)) {
            _tmpDownloadState = null;
          } else {
            _tmpDownloadState = _stmt.getText(_columnIndexOfDownloadState);
          }
          final String _tmpDownloadError;
          if (_stmt.isNull(_columnIndexOfDownloadError)) {
            _tmpDownloadError = null;
          } else {
            _tmpDownloadError = _stmt.getText(_columnIndexOfDownloadError);
          }
          // The constructor argument order here must match the one in getByIds and
          // listByContentId, because all three map the same thirteen columns.
          _result = new FileStorageEntity(_tmpId,_tmpContentId,_tmpFileName,_tmpFileSize,_tmpMimeType,_tmpOriginalName,_tmpR2Key,_tmpR2Url,_tmpR2Bucket,_tmpUploadedAtEpochMs,_tmpLocalPath,_tmpDownloadState,_tmpDownloadError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every row filed under one contentId. There is no ORDER BY, so the order of the list is
  // not defined.
  @Override
  public Object listByContentId(final String contentId,
      final Continuation<? super List<FileStorageEntity>> $completion) {
    final String _sql = "SELECT * FROM file_storages WHERE contentId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null contentId binds NULL, so it matches no rows at all, not even rows whose contentId
        // is itself NULL, because `= NULL` is never true.
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfOriginalName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalName");
        final int _columnIndexOfR2Key = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Key");
        final int _columnIndexOfR2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Url");
        final int _columnIndexOfR2Bucket = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "r2Bucket");
        final int _columnIndexOfUploadedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadedAtEpochMs");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDownloadState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadState");
        final int _columnIndexOfDownloadError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadError");
        // When nothing matches, the result is an empty list, never null.
        final List<FileStorageEntity> _result = new ArrayList<FileStorageEntity>();
        while (_stmt.step()) {
          final FileStorageEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final String _tmpOriginalName;
          if (_stmt.isNull(_columnIndexOfOriginalName)) {
            _tmpOriginalName = null;
          } else {
            _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName);
          }
          final String _tmpR2Key;
          if (_stmt.isNull(_columnIndexOfR2Key)) {
            _tmpR2Key = null;
          } else {
            _tmpR2Key = _stmt.getText(_columnIndexOfR2Key);
          }
          final String _tmpR2Url;
          if (_stmt.isNull(_columnIndexOfR2Url)) {
            _tmpR2Url = null;
          } else {
            _tmpR2Url = _stmt.getText(_columnIndexOfR2Url);
          }
          final String _tmpR2Bucket;
          if (_stmt.isNull(_columnIndexOfR2Bucket)) {
            _tmpR2Bucket = null;
          } else {
            _tmpR2Bucket = _stmt.getText(_columnIndexOfR2Bucket);
          }
          final long _tmpUploadedAtEpochMs;
          _tmpUploadedAtEpochMs = _stmt.getLong(_columnIndexOfUploadedAtEpochMs);
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDownloadState;
          if (_stmt.isNull(_columnIndexOfDownloadState)) {
            _tmpDownloadState = null;
          } else {
            _tmpDownloadState = _stmt.getText(_columnIndexOfDownloadState);
          }
          final String _tmpDownloadError;
          if (_stmt.isNull(_columnIndexOfDownloadError)) {
            _tmpDownloadError = null;
          } else {
            _tmpDownloadError = _stmt.getText(_columnIndexOfDownloadError);
          }
          // Each row is mapped the same way as in getByIds, so the two loops must be edited
          // together.
          _item = new FileStorageEntity(_tmpId,_tmpContentId,_tmpFileName,_tmpFileSize,_tmpMimeType,_tmpOriginalName,_tmpR2Key,_tmpR2Url,_tmpR2Bucket,_tmpUploadedAtEpochMs,_tmpLocalPath,_tmpDownloadState,_tmpDownloadError);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row with this contentId in one writable transaction. The number of deleted rows
  // is not reported, and a contentId with no rows completes without error.
  @Override
  public Object deleteByContentId(final String contentId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM file_storages WHERE contentId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in listByContentId, a null contentId binds NULL and deletes nothing.
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        // A DELETE produces no result rows, so a single step runs it to completion, and the
        // boolean that step returns is not needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteByIds(final List<String> ids, final Continuation<? super Unit> $completion) {
    // An empty id list yields `IN ()` and deletes nothing.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM file_storages WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null entry matches nothing, while the other ids in the list are still deleted.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // All listed ids are removed by one statement inside one transaction, so either every
        // matching row is deleted or none is.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes only the three download columns of one row and leaves the other ten, such as fileName
  // and r2Key, as they are. Upsert, by contrast, rewrites all thirteen columns from the entity.
  @Override
  public Object updateDownloadState(final String id, final String localPath, final String state,
      final String error, final Continuation<? super Unit> $completion) {
    // Bind positions follow the placeholders in the SQL, not the parameter order: localPath 1,
    // state 2, error 3, id 4. A null localPath or error writes NULL into that column.
    final String _sql = "UPDATE file_storages SET localPath = ?, downloadState = ?, downloadError = ? WHERE id = ?";
    // A writable connection in a transaction, as for every write in this DAO.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (localPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, localPath);
        }
        // Each position is assigned as a constant, not incremented, so moving a placeholder in the
        // SQL means changing the matching constant here.
        _argIndex = 2;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 3;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 4;
        // A null id, or an id with no row, updates zero rows and raises no error. The caller
        // cannot tell from this call whether the row existed.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // This DAO needs no type converters. Every column maps to a String or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns the shared immutable empty list, so adding to it throws
    // UnsupportedOperationException.
    return Collections.emptyList();
  }
}
