/*
 * Maps rows of the contents table to ContentEntity objects and back. It exposes them as one-shot
 * suspending queries, as Flow streams that re-run when watched tables change, and as bulk writes.
 * Every read filters by userId, but the deletes and folder updates match on ids alone. All work
 * goes through the shared RoomDatabase: writes and one-shot reads run inside
 * DBUtil.performSuspending, and the observe methods wrap the same kind of read block in
 * FlowUtil.createFlow. The two ContentWithFileStorages readers make two passes over one statement:
 * first they collect content ids, then a private helper batch-loads the matching file_storages
 * rows, then they build the result.
 */
package ai.zalberia.app.core.database.dao;

import ai.zalberia.app.core.database.entity.ContentEntity;
import ai.zalberia.app.core.database.entity.FileStorageEntity;
import ai.zalberia.app.core.database.model.ContentWithFileStorages;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Keeps no mutable state of its own. Both fields are final and set in the constructor. Every
 * method prepares, uses and closes its own statement on a connection lent by the database for that
 * call, so no statement object outlives a single operation. Callers reach the class only through
 * the ContentDao interface, and the suspend methods appear here as Object-returning methods that
 * take a trailing Continuation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContentDao_Impl implements ContentDao {
  // The database that every method in the class runs against. It supplies the connections each
  // block receives, wraps blocks in transactions when asked, and tracks table changes. That change
  // tracking is what makes the Flow-returning methods re-query and emit again after a write to
  // contents or file_storages.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by upsert and upsertAll. It pairs an INSERT adapter
  // with an UPDATE-by-id adapter. EntityUpsertAdapter first tries the insert, and when that fails
  // on a key conflict it runs the update for the same entity. An existing row is therefore
  // overwritten in place rather than deleted and re-inserted, and rows that refer to it keep
  // pointing at the same id.
  private final EntityUpsertAdapter<ContentEntity> __upsertAdapterOfContentEntity;

  // Stores the database and builds the upsert adapter from two anonymous adapters. Nothing in this
  // constructor body prepares or executes a statement; the SQL strings are only handed to the
  // adapters, which use them when upsert or upsertAll runs.
  public ContentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert half of the upsert. Its column list and the bind method below must stay in
    // lockstep: placeholder n receives the value bound at index n. Appending a new column at the
    // end of both keeps every existing index valid, while inserting one in the middle would shift
    // every later index in both the SQL and the binder.
    this.__upsertAdapterOfContentEntity = new EntityUpsertAdapter<ContentEntity>(new EntityInsertAdapter<ContentEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // A plain INSERT without a conflict clause, so a row whose key already exists makes the
        // statement fail with a constraint error. The upsert adapter relies on that error to
        // switch to the update adapter. The SQL names thirty-three columns and has thirty-three
        // placeholders, in the same order as the bind calls.
        return "INSERT INTO `contents` (`id`,`userId`,`serverContentId`,`title`,`extractedText`,`rawTextContent`,`polishedText`,`indexSummary`,`indexEntryMarkdown`,`source`,`contentType`,`syncStatus`,`processingStage`,`processingStatus`,`processingReason`,`processingProgress`,`processingError`,`folderId`,`tagsJson`,`audioDurationSec`,`audioFileName`,`audioFileSize`,`imageFileName`,`imageWidth`,`imageHeight`,`imageFileSize`,`localAudioPath`,`localImagePath`,`lastSyncAtEpochMs`,`lastSummarizedAtEpochMs`,`isInLatestSummary`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity into the prepared INSERT. Each nullable field takes bindNull when absent,
      // so SQLite stores a real NULL rather than a default. Text goes through bindText, Double
      // through bindDouble, and Long or Integer through bindLong, which sets the storage class
      // each column value receives.
      @Override
      protected void bind(final SQLiteStatement statement, final ContentEntity entity) {
        // Index 1 is id, the same key the update half later matches on. A null id is bound as NULL
        // here. The update half could not match such an entity, because id = NULL is never true in
        // SQL.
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
        if (entity.getServerContentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getServerContentId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getExtractedText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getExtractedText());
        }
        if (entity.getRawTextContent() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRawTextContent());
        }
        if (entity.getPolishedText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPolishedText());
        }
        if (entity.getIndexSummary() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIndexSummary());
        }
        if (entity.getIndexEntryMarkdown() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getIndexEntryMarkdown());
        }
        if (entity.getSource() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getSource());
        }
        if (entity.getContentType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getContentType());
        }
        if (entity.getSyncStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getSyncStatus());
        }
        if (entity.getProcessingStage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getProcessingStage());
        }
        if (entity.getProcessingStatus() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getProcessingStatus());
        }
        if (entity.getProcessingReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getProcessingReason());
        }
        // processingProgress is a nullable Double. It is auto-unboxed for bindDouble only after
        // the null check, so a missing value takes the bindNull path and never reaches the
        // unboxing step.
        if (entity.getProcessingProgress() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getProcessingProgress());
        }
        if (entity.getProcessingError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getProcessingError());
        }
        if (entity.getFolderId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getFolderId());
        }
        if (entity.getTagsJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getTagsJson());
        }
        // The audio duration is stored as REAL through bindDouble. Fractional values such as 12.5
        // survive the round trip and come back through getDouble in every reader below.
        if (entity.getAudioDurationSec() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getAudioDurationSec());
        }
        if (entity.getAudioFileName() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getAudioFileName());
        }
        // File sizes are Longs bound as SQLite integers. SQLite integers are 64-bit signed, so any
        // long value fits without loss; the readers get it back with getLong.
        if (entity.getAudioFileSize() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getAudioFileSize());
        }
        if (entity.getImageFileName() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getImageFileName());
        }
        // Integer dimensions are unboxed with intValue and stored as 64-bit integers. The readers
        // narrow them back with an int cast, so a width of 1920 comes back as 1920.
        if (entity.getImageWidth() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getImageWidth().intValue());
        }
        if (entity.getImageHeight() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getImageHeight().intValue());
        }
        if (entity.getImageFileSize() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getImageFileSize());
        }
        if (entity.getLocalAudioPath() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getLocalAudioPath());
        }
        if (entity.getLocalImagePath() == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.getLocalImagePath());
        }
        // The two optional timestamps are nullable Longs. A NULL column therefore stays distinct
        // from any stored epoch value, including 0, and the readers restore the same null.
        if (entity.getLastSyncAtEpochMs() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getLastSyncAtEpochMs());
        }
        if (entity.getLastSummarizedAtEpochMs() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getLastSummarizedAtEpochMs());
        }
        // SQLite has no boolean storage type, so the flag is stored as the integer 1 for true or 0
        // for false. Every reader turns it back with a != 0 test, so any non-zero integer found in
        // this column reads as true.
        final int _tmp = entity.isInLatestSummary() ? 1 : 0;
        statement.bindLong(31, _tmp);
        // The two primitive timestamps have no null branch. A Java long cannot be null, so both
        // are always bound as plain integers, and a default of 0 on the entity would be stored as
        // 0.
        statement.bindLong(32, entity.getCreatedAtEpochMs());
        statement.bindLong(33, entity.getUpdatedAtEpochMs());
      }
    }, new EntityDeleteOrUpdateAdapter<ContentEntity>() {
      // The update half of the upsert, run by the adapter when the insert has hit a conflict. It
      // rewrites every column, id included, so after an upsert the stored row holds exactly the
      // entity's current values. No column keeps an older value unless the entity itself still
      // carries it.
      @Override
      protected @NonNull String createQuery() {
        // Thirty-four placeholders. The first thirty-three mirror the INSERT column order one for
        // one, and the last one feeds the WHERE clause with the key of the row to overwrite.
        return "UPDATE `contents` SET `id` = ?,`userId` = ?,`serverContentId` = ?,`title` = ?,`extractedText` = ?,`rawTextContent` = ?,`polishedText` = ?,`indexSummary` = ?,`indexEntryMarkdown` = ?,`source` = ?,`contentType` = ?,`syncStatus` = ?,`processingStage` = ?,`processingStatus` = ?,`processingReason` = ?,`processingProgress` = ?,`processingError` = ?,`folderId` = ?,`tagsJson` = ?,`audioDurationSec` = ?,`audioFileName` = ?,`audioFileSize` = ?,`imageFileName` = ?,`imageWidth` = ?,`imageHeight` = ?,`imageFileSize` = ?,`localAudioPath` = ?,`localImagePath` = ?,`lastSyncAtEpochMs` = ?,`lastSummarizedAtEpochMs` = ?,`isInLatestSummary` = ?,`createdAtEpochMs` = ?,`updatedAtEpochMs` = ? WHERE `id` = ?";
      }

      // Repeats the insert binding for indices 1 through 33, so both halves store identical values
      // for the same entity. It then adds the key at index 34. A change to one binder needs the
      // same change in the other, or inserts and updates would write different columns.
      @Override
      protected void bind(final SQLiteStatement statement, final ContentEntity entity) {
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
        if (entity.getServerContentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getServerContentId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getExtractedText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getExtractedText());
        }
        if (entity.getRawTextContent() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRawTextContent());
        }
        if (entity.getPolishedText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPolishedText());
        }
        if (entity.getIndexSummary() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIndexSummary());
        }
        if (entity.getIndexEntryMarkdown() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getIndexEntryMarkdown());
        }
        if (entity.getSource() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getSource());
        }
        if (entity.getContentType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getContentType());
        }
        if (entity.getSyncStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getSyncStatus());
        }
        if (entity.getProcessingStage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getProcessingStage());
        }
        if (entity.getProcessingStatus() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getProcessingStatus());
        }
        if (entity.getProcessingReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getProcessingReason());
        }
        if (entity.getProcessingProgress() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getProcessingProgress());
        }
        if (entity.getProcessingError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getProcessingError());
        }
        if (entity.getFolderId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getFolderId());
        }
        if (entity.getTagsJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getTagsJson());
        }
        if (entity.getAudioDurationSec() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getAudioDurationSec());
        }
        if (entity.getAudioFileName() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getAudioFileName());
        }
        if (entity.getAudioFileSize() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getAudioFileSize());
        }
        if (entity.getImageFileName() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getImageFileName());
        }
        if (entity.getImageWidth() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getImageWidth().intValue());
        }
        if (entity.getImageHeight() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getImageHeight().intValue());
        }
        if (entity.getImageFileSize() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getImageFileSize());
        }
        if (entity.getLocalAudioPath() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getLocalAudioPath());
        }
        if (entity.getLocalImagePath() == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.getLocalImagePath());
        }
        if (entity.getLastSyncAtEpochMs() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getLastSyncAtEpochMs());
        }
        if (entity.getLastSummarizedAtEpochMs() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getLastSummarizedAtEpochMs());
        }
        final int _tmp = entity.isInLatestSummary() ? 1 : 0;
        statement.bindLong(31, _tmp);
        statement.bindLong(32, entity.getCreatedAtEpochMs());
        statement.bindLong(33, entity.getUpdatedAtEpochMs());
        // Index 34 binds the id a second time, now for WHERE id = ?. SET id = ? receives the same
        // value, so the key itself never changes. For an id of c1 the statement sets id to c1 and
        // the other columns, where id equals c1.
        if (entity.getId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindText(34, entity.getId());
        }
      }
    });
  }

  // Upserts a whole list in one call. The Object return follows the Kotlin suspend convention seen
  // from Java: it is either the finished Unit or a suspension marker, with completion then
  // reported through $completion.
  @Override
  public Object upsertAll(final List<ContentEntity> items,
      final Continuation<? super Unit> $completion) {
    // The first flag, false, marks the block as a writer, and the second, true, wraps it in a
    // transaction. The list therefore commits as a whole: if the adapter throws partway through,
    // the rolled-back transaction leaves none of that batch's earlier rows changed.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter handles each item in list order, inserting or falling back to update. If the
      // same id appears twice, the second occurrence conflicts with the first and updates it, so
      // the later item's values are the ones left in the table.
      __upsertAdapterOfContentEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Single-item form of upsertAll, with the same writer-plus-transaction mode. An existing row
  // with the same id is overwritten column by column, and a new id creates a row.
  @Override
  public Object upsert(final ContentEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfContentEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Counts every content row of one user, regardless of sync status, folder or processing state.
  // Unlike the observe methods, it returns a one-time number and does not update when the table
  // changes later.
  @Override
  public Object countByUserId(final String userId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) without GROUP BY always yields exactly one row. A user with no rows therefore gets
    // 0 back, not null and not an empty result.
    final String _sql = "SELECT COUNT(*) FROM contents WHERE userId = ?";
    // The first flag, true, makes this a read-only block, and the second, false, skips the
    // transaction. A single SELECT already reads one consistent state, so no extra transaction is
    // needed.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null userId is bound as SQL NULL. Since userId = NULL is never true, counting for null
        // returns 0, even if rows with a NULL userId exist.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final Integer _result;
        // The else branch and the NULL check below only matter for a query that can return no row
        // or a NULL value. For this aggregate, step() succeeds once and column 0 holds the count.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // The count arrives as a 64-bit integer and is narrowed to int for the Integer result.
            // A user with 42 rows gets 42.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one content by local id, but only within the given user. A matching id owned by
  // another user gives null, exactly as a missing id does.
  @Override
  public Object getById(final String userId, final String contentId,
      final Continuation<? super ContentEntity> $completion) {
    // LIMIT 1 stops the scan at the first match, so even if the pair occurred twice, only one
    // entity is built.
    final String _sql = "SELECT * FROM contents WHERE userId = ? AND id = ? LIMIT 1";
    // Read-only and outside any transaction. The statement is closed in the finally block whether
    // the mapping succeeds or throws, so the connection is handed back without a dangling
    // statement.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        // Column positions are looked up by name once, before any row is read, and reused for the
        // row. SELECT * orders columns by the table definition, so looking them up by name keeps
        // the mapping right even if the table's column order differs from the entity's. If a
        // column is missing from the table, getColumnIndexOrThrow throws before any row is mapped.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final ContentEntity _result;
        // A single step is enough because of LIMIT 1. If no row matches, the method returns null
        // instead of throwing, so callers must handle an absent content.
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          // Nullable numeric columns check isNull first. getDouble on a NULL value yields 0.0 in
          // SQLite, which could not be told apart from a real progress of zero without this check.
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          // Stored as a 64-bit integer and narrowed here to int, the reverse of the intValue
          // widening in the binders. The result is boxed into the nullable Integer field.
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          // The flag column is read without a null check because the entity field is a primitive
          // boolean. A stored 1 becomes true and 0 becomes false.
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          // The two primitive timestamps are also read directly as long with no null branch,
          // because the entity has no way to hold null for them.
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          // Arguments go positionally into the entity constructor, in the same order as the
          // table's columns. Several neighbours share a type, so swapping two of them would still
          // compile but would store values in the wrong fields.
          _result = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds a user's content by its serverContentId column instead of the local id. Otherwise it
  // follows getById step for step, including returning null when nothing matches.
  @Override
  public Object getByServerContentId(final String userId, final String serverContentId,
      final Continuation<? super ContentEntity> $completion) {
    // A row whose serverContentId is still NULL can never be found here, even when null is passed
    // in, because NULL = NULL is not true in SQL.
    final String _sql = "SELECT * FROM contents WHERE userId = ? AND serverContentId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        if (serverContentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverContentId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final ContentEntity _result;
        // Only the first matching row is mapped; LIMIT 1 already guarantees at most one row
        // arrives.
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _result = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns one user's rows whose syncStatus is LOCAL, SYNCING or SYNC_FAILED, oldest first. Each
  // call builds a fresh list.
  @Override
  public Object listPendingUploads(final String userId,
      final Continuation<? super List<ContentEntity>> $completion) {
    // SQLite ignores the surrounding newlines and spaces in this text. Rows with any other
    // syncStatus, or with NULL, are left out. The three status strings are literals in the SQL, so
    // a further status value is only picked up once it is added here.
    final String _sql = "\n"
            + "        SELECT * FROM contents\n"
            + "        WHERE userId = ?\n"
            + "          AND syncStatus IN ('LOCAL', 'SYNCING', 'SYNC_FAILED')\n"
            + "        ORDER BY createdAtEpochMs ASC\n"
            + "        ";
    // A one-shot read: the list is a snapshot taken when the block runs, and later writes to
    // contents do not change it.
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
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // The list is created before stepping, so a user with no pending rows gets an empty list,
        // never null.
        final List<ContentEntity> _result = new ArrayList<ContentEntity>();
        // Each step maps one row. Ascending createdAtEpochMs puts a row created at 1000 ms before
        // one created at 2000 ms. No tie-breaker is given, so rows with equal times keep whatever
        // order SQLite yields.
        while (_stmt.step()) {
          final ContentEntity _item;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          // Rows are appended in cursor order, so the list order is exactly the ORDER BY order.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a Flow rather than a suspend result. The query runs when the Flow is collected and
  // again after each change to the contents table, and each run emits a whole new list.
  @Override
  public Flow<List<ContentEntity>> observeByFolderId(final String userId, final String folderId) {
    // Newest first within one folder. A null folderId matches nothing here, because folderId =
    // NULL is never true. Rows without a folder are served by observeUnassignedByUserId instead.
    final String _sql = "\n"
            + "        SELECT * FROM contents\n"
            + "        WHERE userId = ?\n"
            + "          AND folderId = ?\n"
            + "        ORDER BY createdAtEpochMs DESC\n"
            + "        ";
    // The false flag means no transaction around each run, and the array names the tables whose
    // changes trigger a re-query. A write to any row of contents, even another user's, re-runs
    // this query and emits again, possibly an unchanged list.
    return FlowUtil.createFlow(__db, false, new String[] {"contents"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        // folderId is bound at index 2 because it follows userId in the WHERE clause; placeholder
        // positions follow the order of the ? marks in the text.
        if (folderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, folderId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final List<ContentEntity> _result = new ArrayList<ContentEntity>();
        // The whole result set is read into a list before emission, so collectors receive a
        // complete snapshot rather than a live cursor.
        while (_stmt.step()) {
          final ContentEntity _item;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Streams one user's rows that have no folder, newest first. It is the counterpart of
  // observeByFolderId for the NULL case, which that method cannot match.
  @Override
  public Flow<List<ContentEntity>> observeUnassignedByUserId(final String userId) {
    // IS NULL is written into the SQL instead of = ?, because a bound null would never match. Rows
    // detached by clearFolderIds, or moved out by updateFolderIds with a null folder, show up
    // here.
    final String _sql = "\n"
            + "        SELECT * FROM contents\n"
            + "        WHERE userId = ?\n"
            + "          AND folderId IS NULL\n"
            + "        ORDER BY createdAtEpochMs DESC\n"
            + "        ";
    // Watches only the contents table, so changes to other tables, such as file_storages, do not
    // trigger a new emission from this Flow.
    return FlowUtil.createFlow(__db, false, new String[] {"contents"}, (_connection) -> {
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
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final List<ContentEntity> _result = new ArrayList<ContentEntity>();
        while (_stmt.step()) {
          final ContentEntity _item;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Streams the number of one user's rows that have no folder, emitting again on each change to
  // contents. For the same table state it equals the size of the list from
  // observeUnassignedByUserId.
  @Override
  public Flow<Integer> observeUnassignedCount(final String userId) {
    // Same filter as observeUnassignedByUserId but without ORDER BY, since a count does not depend
    // on row order.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM contents\n"
            + "        WHERE userId = ?\n"
            + "          AND folderId IS NULL\n"
            + "        ";
    return FlowUtil.createFlow(__db, false, new String[] {"contents"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // As in countByUserId, the aggregate yields exactly one row, so each emission is the count
        // itself, 0 when nothing matches.
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Streams one user's feed, newest first, optionally narrowed to a single source value.
  @Override
  public Flow<List<ContentEntity>> observeFeed(final String userId, final String source) {
    // The same source value fills two placeholders. With a null source, the test ? IS NULL is true
    // and every row of the user passes. With a source S, that test is false and only rows whose
    // source equals S remain.
    final String _sql = "\n"
            + "        SELECT * FROM contents\n"
            + "        WHERE userId = ?\n"
            + "          AND (? IS NULL OR source = ?)\n"
            + "        ORDER BY createdAtEpochMs DESC\n"
            + "        ";
    return FlowUtil.createFlow(__db, false, new String[] {"contents"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // Placeholder 2 feeds the IS NULL test and placeholder 3 the equality. Both must receive
        // the same value: a null at 2 with a value at 3 would let every row through regardless of
        // its source.
        _argIndex = 2;
        if (source == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, source);
        }
        // The third placeholder is bound on its own because each positional ? needs its own
        // binding in SQLite, even when it carries the same value as another.
        _argIndex = 3;
        if (source == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, source);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        final List<ContentEntity> _result = new ArrayList<ContentEntity>();
        while (_stmt.step()) {
          final ContentEntity _item;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _item = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Streams one content together with its file_storages rows as a ContentWithFileStorages. It
  // emits null when the user owns no content with that id, and again after any change to either
  // table.
  @Override
  public Flow<ContentWithFileStorages> observeContentWithFileStorages(final String userId,
      final String contentId) {
    // Same lookup as getById. The related rows are not joined here; they come from a second query
    // keyed by this row's id.
    final String _sql = "SELECT * FROM contents WHERE userId = ? AND id = ? LIMIT 1";
    // The true flag runs each evaluation in a transaction, so the contents row and its file rows
    // come from one consistent state. Both tables are watched: adding a file_storages row for this
    // content triggers a fresh emission even though contents did not change.
    return FlowUtil.createFlow(__db, true, new String[] {"file_storages",
        "contents"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        // Column indices are resolved here, before either pass, and stay valid after the reset
        // below because the same prepared statement is reused.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // Keys are content ids, and each value starts as an empty list that the helper fills. With
        // LIMIT 1 the map holds at most one entry, and ArrayMap stores such small maps in compact
        // arrays.
        final ArrayMap<String, ArrayList<FileStorageEntity>> _collectionfileStorages = new ArrayMap<String, ArrayList<FileStorageEntity>>();
        // First pass: walks the result only to collect ids, so all related rows can be fetched in
        // one batch before any entity is built.
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfId);
          }
          // A NULL id cannot key a relation, so it is skipped. containsKey avoids replacing a list
          // already registered for the same id.
          if (_tmpKey != null) {
            if (!_collectionfileStorages.containsKey(_tmpKey)) {
              _collectionfileStorages.put(_tmpKey, new ArrayList<FileStorageEntity>());
            }
          }
        }
        // Rewinds the statement so the second pass re-reads the query from its first row. SQLite
        // keeps parameter bindings across a reset, so the userId and contentId values need no
        // rebinding.
        _stmt.reset();
        // Loads the file rows for every collected key into the map's lists before the second pass.
        // With no keys, the helper returns at once and the map stays empty.
        __fetchRelationshipfileStoragesAsaiZalberiaAppCoreDatabaseEntityFileStorageEntity(_connection, _collectionfileStorages);
        final ContentWithFileStorages _result;
        // Second pass: the content row is now mapped in full and paired with its list, which is
        // already filled.
        if (_stmt.step()) {
          final ContentEntity _tmpContent;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _tmpContent = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          // The relation key is read again from the id column of the current row; for the same row
          // it equals the key collected in the first pass.
          final ArrayList<FileStorageEntity> _tmpFileStoragesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfId);
          }
          // A non-null id was registered in the first pass, so get returns that list. The list is
          // empty rather than null when the content has no file rows.
          if (_tmpKey_1 != null) {
            _tmpFileStoragesCollection = _collectionfileStorages.get(_tmpKey_1);
          } else {
            // A row with a NULL id still gets an empty list, so the result never carries a null
            // collection.
            _tmpFileStoragesCollection = new ArrayList<FileStorageEntity>();
          }
          // The list passed in is the map's own list that the helper filled with this content's
          // file rows.
          _result = new ContentWithFileStorages(_tmpContent,_tmpFileStoragesCollection);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot form of observeContentWithFileStorages. It builds the result the same two-pass way
  // and returns it once through the suspend convention.
  @Override
  public Object getContentWithFileStorages(final String userId, final String contentId,
      final Continuation<? super ContentWithFileStorages> $completion) {
    final String _sql = "SELECT * FROM contents WHERE userId = ? AND id = ? LIMIT 1";
    // Read-only but inside a transaction, so the contents query and the file_storages query see
    // the same committed state. Without it, a write between the two queries could pair a content
    // with a file list from a later state.
    return DBUtil.performSuspending(__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfServerContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverContentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfExtractedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "extractedText");
        final int _columnIndexOfRawTextContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawTextContent");
        final int _columnIndexOfPolishedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "polishedText");
        final int _columnIndexOfIndexSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexSummary");
        final int _columnIndexOfIndexEntryMarkdown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "indexEntryMarkdown");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentType");
        final int _columnIndexOfSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncStatus");
        final int _columnIndexOfProcessingStage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStage");
        final int _columnIndexOfProcessingStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingStatus");
        final int _columnIndexOfProcessingReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingReason");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfProcessingError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingError");
        final int _columnIndexOfFolderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folderId");
        final int _columnIndexOfTagsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsJson");
        final int _columnIndexOfAudioDurationSec = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioDurationSec");
        final int _columnIndexOfAudioFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileName");
        final int _columnIndexOfAudioFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFileSize");
        final int _columnIndexOfImageFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileName");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfImageFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageFileSize");
        final int _columnIndexOfLocalAudioPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localAudioPath");
        final int _columnIndexOfLocalImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localImagePath");
        final int _columnIndexOfLastSyncAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAtEpochMs");
        final int _columnIndexOfLastSummarizedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSummarizedAtEpochMs");
        final int _columnIndexOfIsInLatestSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isInLatestSummary");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtEpochMs");
        // Same relation map as in the Flow form; the helper must fill it before the second pass
        // looks up lists.
        final ArrayMap<String, ArrayList<FileStorageEntity>> _collectionfileStorages = new ArrayMap<String, ArrayList<FileStorageEntity>>();
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionfileStorages.containsKey(_tmpKey)) {
              _collectionfileStorages.put(_tmpKey, new ArrayList<FileStorageEntity>());
            }
          }
        }
        // reset returns the cursor to before the first row, so the following step re-reads the
        // same matching row instead of continuing past the end of the first pass.
        _stmt.reset();
        // The helper runs on this method's connection and therefore inside the same read
        // transaction.
        __fetchRelationshipfileStoragesAsaiZalberiaAppCoreDatabaseEntityFileStorageEntity(_connection, _collectionfileStorages);
        final ContentWithFileStorages _result;
        if (_stmt.step()) {
          final ContentEntity _tmpContent;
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
          final String _tmpServerContentId;
          if (_stmt.isNull(_columnIndexOfServerContentId)) {
            _tmpServerContentId = null;
          } else {
            _tmpServerContentId = _stmt.getText(_columnIndexOfServerContentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpExtractedText;
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null;
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText);
          }
          final String _tmpRawTextContent;
          if (_stmt.isNull(_columnIndexOfRawTextContent)) {
            _tmpRawTextContent = null;
          } else {
            _tmpRawTextContent = _stmt.getText(_columnIndexOfRawTextContent);
          }
          final String _tmpPolishedText;
          if (_stmt.isNull(_columnIndexOfPolishedText)) {
            _tmpPolishedText = null;
          } else {
            _tmpPolishedText = _stmt.getText(_columnIndexOfPolishedText);
          }
          final String _tmpIndexSummary;
          if (_stmt.isNull(_columnIndexOfIndexSummary)) {
            _tmpIndexSummary = null;
          } else {
            _tmpIndexSummary = _stmt.getText(_columnIndexOfIndexSummary);
          }
          final String _tmpIndexEntryMarkdown;
          if (_stmt.isNull(_columnIndexOfIndexEntryMarkdown)) {
            _tmpIndexEntryMarkdown = null;
          } else {
            _tmpIndexEntryMarkdown = _stmt.getText(_columnIndexOfIndexEntryMarkdown);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpContentType;
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null;
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType);
          }
          final String _tmpSyncStatus;
          if (_stmt.isNull(_columnIndexOfSyncStatus)) {
            _tmpSyncStatus = null;
          } else {
            _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus);
          }
          final String _tmpProcessingStage;
          if (_stmt.isNull(_columnIndexOfProcessingStage)) {
            _tmpProcessingStage = null;
          } else {
            _tmpProcessingStage = _stmt.getText(_columnIndexOfProcessingStage);
          }
          final String _tmpProcessingStatus;
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null;
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus);
          }
          final String _tmpProcessingReason;
          if (_stmt.isNull(_columnIndexOfProcessingReason)) {
            _tmpProcessingReason = null;
          } else {
            _tmpProcessingReason = _stmt.getText(_columnIndexOfProcessingReason);
          }
          final Double _tmpProcessingProgress;
          if (_stmt.isNull(_columnIndexOfProcessingProgress)) {
            _tmpProcessingProgress = null;
          } else {
            _tmpProcessingProgress = _stmt.getDouble(_columnIndexOfProcessingProgress);
          }
          final String _tmpProcessingError;
          if (_stmt.isNull(_columnIndexOfProcessingError)) {
            _tmpProcessingError = null;
          } else {
            _tmpProcessingError = _stmt.getText(_columnIndexOfProcessingError);
          }
          final String _tmpFolderId;
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null;
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId);
          }
          final String _tmpTagsJson;
          if (_stmt.isNull(_columnIndexOfTagsJson)) {
            _tmpTagsJson = null;
          } else {
            _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson);
          }
          final Double _tmpAudioDurationSec;
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null;
          } else {
            _tmpAudioDurationSec = _stmt.getDouble(_columnIndexOfAudioDurationSec);
          }
          final String _tmpAudioFileName;
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null;
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName);
          }
          final Long _tmpAudioFileSize;
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null;
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize);
          }
          final String _tmpImageFileName;
          if (_stmt.isNull(_columnIndexOfImageFileName)) {
            _tmpImageFileName = null;
          } else {
            _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName);
          }
          final Integer _tmpImageWidth;
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null;
          } else {
            _tmpImageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          }
          final Integer _tmpImageHeight;
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null;
          } else {
            _tmpImageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          }
          final Long _tmpImageFileSize;
          if (_stmt.isNull(_columnIndexOfImageFileSize)) {
            _tmpImageFileSize = null;
          } else {
            _tmpImageFileSize = _stmt.getLong(_columnIndexOfImageFileSize);
          }
          final String _tmpLocalAudioPath;
          if (_stmt.isNull(_columnIndexOfLocalAudioPath)) {
            _tmpLocalAudioPath = null;
          } else {
            _tmpLocalAudioPath = _stmt.getText(_columnIndexOfLocalAudioPath);
          }
          final String _tmpLocalImagePath;
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null;
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath);
          }
          final Long _tmpLastSyncAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSyncAtEpochMs)) {
            _tmpLastSyncAtEpochMs = null;
          } else {
            _tmpLastSyncAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncAtEpochMs);
          }
          final Long _tmpLastSummarizedAtEpochMs;
          if (_stmt.isNull(_columnIndexOfLastSummarizedAtEpochMs)) {
            _tmpLastSummarizedAtEpochMs = null;
          } else {
            _tmpLastSummarizedAtEpochMs = _stmt.getLong(_columnIndexOfLastSummarizedAtEpochMs);
          }
          final boolean _tmpIsInLatestSummary;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsInLatestSummary));
          _tmpIsInLatestSummary = _tmp != 0;
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final long _tmpUpdatedAtEpochMs;
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs);
          _tmpContent = new ContentEntity(_tmpId,_tmpUserId,_tmpServerContentId,_tmpTitle,_tmpExtractedText,_tmpRawTextContent,_tmpPolishedText,_tmpIndexSummary,_tmpIndexEntryMarkdown,_tmpSource,_tmpContentType,_tmpSyncStatus,_tmpProcessingStage,_tmpProcessingStatus,_tmpProcessingReason,_tmpProcessingProgress,_tmpProcessingError,_tmpFolderId,_tmpTagsJson,_tmpAudioDurationSec,_tmpAudioFileName,_tmpAudioFileSize,_tmpImageFileName,_tmpImageWidth,_tmpImageHeight,_tmpImageFileSize,_tmpLocalAudioPath,_tmpLocalImagePath,_tmpLastSyncAtEpochMs,_tmpLastSummarizedAtEpochMs,_tmpIsInLatestSummary,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs);
          final ArrayList<FileStorageEntity> _tmpFileStoragesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            // Looks up the list by the current row's id; the first pass ensures an entry exists
            // for any non-null id.
            _tmpFileStoragesCollection = _collectionfileStorages.get(_tmpKey_1);
          } else {
            _tmpFileStoragesCollection = new ArrayList<FileStorageEntity>();
          }
          _result = new ContentWithFileStorages(_tmpContent,_tmpFileStoragesCollection);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes by local id alone. Unlike the reads, no userId condition applies, so the row is
  // removed whichever user it belongs to.
  @Override
  public Object deleteById(final String contentId, final Continuation<? super Unit> $completion) {
    // Deleting an absent id affects zero rows and is not an error, so the method completes
    // normally.
    final String _sql = "DELETE FROM contents WHERE id = ?";
    // A writer inside a transaction. Observers of contents, such as the Flow methods above,
    // re-query after it commits and emit lists without the row.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentId);
        }
        // A DELETE returns no rows, so a single step runs it to completion. The boolean result of
        // step is not needed and is ignored.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row with the given serverContentId across all users, because no userId filter
  // applies. If several rows match, all of them are deleted in the one statement.
  @Override
  public Object deleteByServerContentId(final String serverContentId,
      final Continuation<? super Unit> $completion) {
    // A null argument deletes nothing, because serverContentId = NULL is never true. Rows without
    // a serverContentId cannot be removed through this method.
    final String _sql = "DELETE FROM contents WHERE serverContentId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverContentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverContentId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes all content rows of one user in a single statement and transaction; the Flow observers
  // for that user then emit empty lists and zero counts.
  @Override
  public Object deleteByUserId(final String userId, final Continuation<? super Unit> $completion) {
    // As with the other deletes, a null userId matches nothing rather than the rows whose userId
    // is NULL.
    final String _sql = "DELETE FROM contents WHERE userId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves a batch of contents into one folder, or out of every folder when folderId is null, in a
  // single UPDATE.
  @Override
  public Object updateFolderIds(final List<String> contentIds, final String folderId,
      final Continuation<? super Unit> $completion) {
    // The SQL text depends on the number of ids, so it is assembled on each call rather than kept
    // as a constant.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        UPDATE contents\n");
    _stringBuilder.append("        SET folderId = ?\n");
    _stringBuilder.append("        WHERE id IN (");
    // The size is read here, before the block runs, while the ids themselves are read inside the
    // block. The list must not change in between, or the number of bound values would no longer
    // match the placeholders.
    final int _inputSize = contentIds.size();
    // Appends one ? per id, separated by commas; for three ids the clause becomes IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // folderId is bound at 1 because SET folderId = ? comes first in the text. Binding null
        // stores NULL, which moves the rows into the set seen by observeUnassignedByUserId and
        // observeUnassignedCount.
        int _argIndex = 1;
        if (folderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, folderId);
        }
        // Id placeholders start at 2. For ids a, b and c the bindings are 1 for folderId, 2 for a,
        // 3 for b and 4 for c.
        _argIndex = 2;
        // A null entry binds NULL, which matches no row because id = NULL is never true. A
        // repeated id simply matches the same row again.
        for (String _item : contentIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // One step runs the UPDATE. Ids with no row are skipped without error, and no userId
        // filter applies, so rows of any user with a listed id are moved.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Detaches contents from a set of folders while leaving the rows themselves in place, so they
  // appear again in the unassigned views.
  @Override
  public Object clearFolderIds(final List<String> folderIds,
      final Continuation<? super Unit> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        UPDATE contents\n");
    // NULL is written as a literal, so the only parameters are the folder ids, numbered from 1.
    _stringBuilder.append("        SET folderId = NULL\n");
    _stringBuilder.append("        WHERE folderId IN (");
    final int _inputSize = folderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Folder ids fill placeholders 1 to n. For two ids f1 and f2, the statement reads WHERE
        // folderId IN (f1, f2). Rows that already have no folder stay as they are, because NULL
        // never matches IN.
        for (String _item : folderIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // One step runs the UPDATE. Afterwards observeByFolderId for those folders emits empty
        // lists and the unassigned count rises by the number of rows changed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a SQLite text, integer or real
  // value, so no type converter class is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the file_storages rows whose contentId equals the list's key.
  // It runs on the caller's connection, prepares and closes its own statement, and adds to the
  // lists in place instead of returning anything.
  private void __fetchRelationshipfileStoragesAsaiZalberiaAppCoreDatabaseEntityFileStorageEntity(
      @NonNull final SQLiteConnection _connection,
      @NonNull final ArrayMap<String, ArrayList<FileStorageEntity>> _map) {
    // The map's own key set supplies the values bound below, so the query asks exactly for the ids
    // the caller collected in its first pass.
    final Set<String> __mapKeySet = _map.keySet();
    // No keys means the caller found no content row, so no query is issued and the map is left as
    // it is.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite's default limit on host parameters in one statement has long been 999. Larger maps
    // are split first so that each IN list stays within that bound.
    if (_map.size() > 999) {
      // RelationUtil breaks the map into smaller sub-maps and calls back into this method for each
      // one, so each recursive call stays within the bound. The rows fetched for each part end up
      // in this map's lists.
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipfileStoragesAsaiZalberiaAppCoreDatabaseEntityFileStorageEntity(_connection, map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = new StringBuilder();
    // Columns are named explicitly instead of SELECT *, which fixes their positions at 0 through
    // 12 for the reads below.
    _stringBuilder.append("SELECT `id`,`contentId`,`fileName`,`fileSize`,`mimeType`,`originalName`,`r2Key`,`r2Url`,`r2Bucket`,`uploadedAtEpochMs`,`localPath`,`downloadState`,`downloadError` FROM `file_storages` WHERE `contentId` IN (");
    // The placeholder count is the key count; for keys c1 and c2 the query ends with IN (?,?).
    final int _inputSize = __mapKeySet == null ? 1 : __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Prepared on the caller's connection, so it takes part in whatever transaction the caller
    // holds.
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    int _argIndex = 1;
    if (__mapKeySet == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // Binds one key per placeholder in key-set iteration order; IN does not depend on order, so
      // any order gives the same rows.
      for (String _item : __mapKeySet) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    try {
      // The contentId position is looked up rather than assumed; with the explicit column list it
      // resolves to 1.
      final int _itemKeyIndex = SQLiteStatementUtil.getColumnIndex(_stmt, "contentId");
      // If the column cannot be found, no row could be routed to a list, so the method returns.
      // The finally block still closes the statement.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed positions follow the order of the SELECT list, id at 0 through downloadError
      // at 12. Reordering that list means renumbering these constants.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfContentId = 1;
      final int _cursorIndexOfFileName = 2;
      final int _cursorIndexOfFileSize = 3;
      final int _cursorIndexOfMimeType = 4;
      final int _cursorIndexOfOriginalName = 5;
      final int _cursorIndexOfR2Key = 6;
      final int _cursorIndexOfR2Url = 7;
      final int _cursorIndexOfR2Bucket = 8;
      final int _cursorIndexOfUploadedAtEpochMs = 9;
      final int _cursorIndexOfLocalPath = 10;
      final int _cursorIndexOfDownloadState = 11;
      final int _cursorIndexOfDownloadError = 12;
      // Each row is routed to the list of its contentId. No ORDER BY is given, so rows arrive in
      // whatever order SQLite chooses, and each list keeps that order.
      while (_stmt.step()) {
        final String _tmpKey;
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _stmt.getText(_itemKeyIndex);
        }
        // A NULL contentId cannot belong to any key in the map, so such a row is skipped.
        if (_tmpKey != null) {
          final ArrayList<FileStorageEntity> _tmpRelation = _map.get(_tmpKey);
          // Only keys were bound, so a returned contentId is expected to be one of them; the null
          // check skips any row that is not.
          if (_tmpRelation != null) {
            final String _tmpId;
            if (_stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_cursorIndexOfId);
            }
            final String _tmpContentId;
            if (_stmt.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _stmt.getText(_cursorIndexOfContentId);
            }
            final String _tmpFileName;
            if (_stmt.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _stmt.getText(_cursorIndexOfFileName);
            }
            // fileSize and uploadedAtEpochMs are primitive longs on the entity, so they are read
            // without a null check.
            final long _tmpFileSize;
            _tmpFileSize = _stmt.getLong(_cursorIndexOfFileSize);
            final String _tmpMimeType;
            if (_stmt.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _stmt.getText(_cursorIndexOfMimeType);
            }
            final String _tmpOriginalName;
            if (_stmt.isNull(_cursorIndexOfOriginalName)) {
              _tmpOriginalName = null;
            } else {
              _tmpOriginalName = _stmt.getText(_cursorIndexOfOriginalName);
            }
            final String _tmpR2Key;
            if (_stmt.isNull(_cursorIndexOfR2Key)) {
              _tmpR2Key = null;
            } else {
              _tmpR2Key = _stmt.getText(_cursorIndexOfR2Key);
            }
            final String _tmpR2Url;
            if (_stmt.isNull(_cursorIndexOfR2Url)) {
              _tmpR2Url = null;
            } else {
              _tmpR2Url = _stmt.getText(_cursorIndexOfR2Url);
            }
            final String _tmpR2Bucket;
            if (_stmt.isNull(_cursorIndexOfR2Bucket)) {
              _tmpR2Bucket = null;
            } else {
              _tmpR2Bucket = _stmt.getText(_cursorIndexOfR2Bucket);
            }
            // The upload timestamp is read straight as a long for the same reason; the entity
            // field cannot hold null.
            final long _tmpUploadedAtEpochMs;
            _tmpUploadedAtEpochMs = _stmt.getLong(_cursorIndexOfUploadedAtEpochMs);
            final String _tmpLocalPath;
            if (_stmt.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _stmt.getText(_cursorIndexOfLocalPath);
            }
            final String _tmpDownloadState;
            if (_stmt.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _stmt.getText(_cursorIndexOfDownloadState);
            }
            final String _tmpDownloadError;
            if (_stmt.isNull(_cursorIndexOfDownloadError)) {
              _tmpDownloadError = null;
            } else {
              _tmpDownloadError = _stmt.getText(_cursorIndexOfDownloadError);
            }
            // Appended in cursor order to the list shared with the caller, which then wraps that
            // list in a ContentWithFileStorages.
            _tmpRelation.add(new FileStorageEntity(_tmpId,_tmpContentId,_tmpFileName,_tmpFileSize,_tmpMimeType,_tmpOriginalName,_tmpR2Key,_tmpR2Url,_tmpR2Bucket,_tmpUploadedAtEpochMs,_tmpLocalPath,_tmpDownloadState,_tmpDownloadError));
          }
        }
      }
    } finally {
      // Closed whether the loop finishes, the early return fires or a read throws, which releases
      // the statement on the caller's connection before the caller continues.
      _stmt.close();
    }
  }
}
