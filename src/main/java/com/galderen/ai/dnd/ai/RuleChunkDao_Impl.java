/*
 * Implements rule-chunk storage on Room. Each method wraps its SQL in a Callable and hands it to
 * CoroutinesRoom.execute, which completes the supplied Continuation with the result. The two
 * writes, insert and deleteAll, flag the call as transactional and explicitly begin, mark and end
 * a transaction. The reads pass a cancellation signal so that a cancelled coroutine can abort its
 * query. The insert adapter and the delete statement are built once in the constructor and reused.
 * Read queries are acquired per call and released after their cursor closes, and every row is
 * mapped column by column into a RuleChunkEntity.
 */
package com.galderen.ai.dnd.ai;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RuleChunkDao_Impl implements RuleChunkDao {
  /**
   * The one database that every statement runs against. It also backs the insert adapter and the
   * shared delete statement created below.
   */
  private final RoomDatabase db;

  /**
   * Reused for every insert: its statement is compiled once and rebound for each entity.
   */
  private final EntityInsertionAdapter<RuleChunkEntity> __insertionAdapterOfRuleChunkEntity;

  /**
   * Hands out a cached compiled statement through acquire(). Each acquire() must be paired with
   * release(), which deleteAll does in a finally block so the pairing holds even on failure.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RuleChunkDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfRuleChunkEntity = new EntityInsertionAdapter<RuleChunkEntity>(__db) {
      @Override
      protected String createQuery() {
        // Because of OR REPLACE, a row that clashes with an existing one on a unique constraint
        // replaces it instead of raising an error. Inserting a chunk whose key is already stored
        // therefore overwrites the old row.
        return "INSERT OR REPLACE INTO `rule_chunks` (`id`,`content`,`vectorJson`,`keywords`,`category`,`createdAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RuleChunkEntity entity) {
        // Bind positions start at 1 and follow the column list in the query. Every text column is
        // bound with bindString and no null branch, so the entity is expected to supply a non-null
        // string for each of them.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getContent());
        statement.bindString(3, entity.getVectorJson());
        statement.bindString(4, entity.getKeywords());
        statement.bindString(5, entity.getCategory());
        // createdAt is bound as a 64-bit integer. The read methods sort on this column, so its
        // value fixes where the chunk appears in their results.
        statement.bindLong(6, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM rule_chunks";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final RuleChunkEntity chunk,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this call as a write. The explicit transaction inside decides the
    // outcome: reaching setTransactionSuccessful commits the row, while an exception from insert
    // skips that call, and endTransaction in the finally block then rolls the change back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfRuleChunkEntity.insert(chunk);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired outside the transaction and released in the outer
        // finally. It therefore goes back to the pool even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          db.beginTransaction();
          try {
            // There is no WHERE clause, so every row is removed. The affected-row count that
            // executeUpdateDelete returns is discarded, and callers learn only that the delete
            // completed.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllChunks(final Continuation<? super List<RuleChunkEntity>> $completion) {
    // Names each column explicitly and sorts by createdAt descending, so the newest chunk comes
    // first. An empty table yields an empty list rather than null.
    final String _sql = "SELECT `rule_chunks`.`id` AS `id`, `rule_chunks`.`content` AS `content`, `rule_chunks`.`vectorJson` AS `vectorJson`, `rule_chunks`.`keywords` AS `keywords`, `rule_chunks`.`category` AS `category`, `rule_chunks`.`createdAt` AS `createdAt` FROM rule_chunks ORDER BY createdAt DESC";
    // The query takes zero bind arguments. The query object comes from a pool and is returned by
    // release() in the finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read that needs no transaction. The cancellation signal lets
    // the query be aborted if the calling coroutine is cancelled before it finishes.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<RuleChunkEntity>>() {
      @Override
      public List<RuleChunkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns come in the fixed order of the explicit select list
          final List<RuleChunkEntity> _result = new ArrayList<RuleChunkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RuleChunkEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(0);
            final String _tmpContent;
            _tmpContent = _cursor.getString(1);
            final String _tmpVectorJson;
            _tmpVectorJson = _cursor.getString(2);
            final String _tmpKeywords;
            _tmpKeywords = _cursor.getString(3);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(4);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(5);
            _item = new RuleChunkEntity(_tmpId,_tmpContent,_tmpVectorJson,_tmpKeywords,_tmpCategory,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getChunksByCategory(final String category,
      final Continuation<? super List<RuleChunkEntity>> $completion) {
    // Unlike getAllChunks, this query uses SELECT * and looks up each column's position by name.
    // It therefore works with any column order, but getColumnIndexOrThrow throws if one of the six
    // names is absent.
    final String _sql = "SELECT * FROM rule_chunks WHERE category = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // category is bound as a parameter, so matching is exact equality against the stored value and
    // no SQL text is built from it.
    _statement.bindString(_argIndex, category);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<RuleChunkEntity>>() {
      @Override
      public List<RuleChunkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfVectorJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vectorJson");
          final int _cursorIndexOfKeywords = CursorUtil.getColumnIndexOrThrow(_cursor, "keywords");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<RuleChunkEntity> _result = new ArrayList<RuleChunkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RuleChunkEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpVectorJson;
            _tmpVectorJson = _cursor.getString(_cursorIndexOfVectorJson);
            final String _tmpKeywords;
            _tmpKeywords = _cursor.getString(_cursorIndexOfKeywords);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new RuleChunkEntity(_tmpId,_tmpContent,_tmpVectorJson,_tmpKeywords,_tmpCategory,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM rule_chunks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns exactly one row even on an empty table. The else branch is a fallback
          // that reports 0 if the cursor nonetheless has no row.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object searchByKeyword(final String keyword,
      final Continuation<? super List<RuleChunkEntity>> $completion) {
    // The bound keyword is wrapped in % on both sides through SQL concatenation, giving a
    // substring match anywhere in keywords. For example, binding "fire" matches a keywords value
    // of "fireball,spell". SQLite's LIKE ignores ASCII case by default, and any % or _ inside the
    // keyword still act as wildcards. With no ORDER BY, rows come back in whatever order SQLite
    // produces.
    final String _sql = "SELECT * FROM rule_chunks WHERE keywords LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, keyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<RuleChunkEntity>>() {
      @Override
      public List<RuleChunkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfVectorJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vectorJson");
          final int _cursorIndexOfKeywords = CursorUtil.getColumnIndexOrThrow(_cursor, "keywords");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<RuleChunkEntity> _result = new ArrayList<RuleChunkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RuleChunkEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpVectorJson;
            _tmpVectorJson = _cursor.getString(_cursorIndexOfVectorJson);
            final String _tmpKeywords;
            _tmpKeywords = _cursor.getString(_cursorIndexOfKeywords);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new RuleChunkEntity(_tmpId,_tmpContent,_tmpVectorJson,_tmpKeywords,_tmpCategory,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list: every column maps directly to a String or long, so no type converters
   * are involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
