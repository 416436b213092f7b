/*
 * Stores and reads session log rows in the dnd_session_logs table of a Room database, as the
 * implementation of DndSessionLogDao. Writes go through one insertion adapter and two reusable
 * delete statements built in the constructor, and each runs inside an explicit transaction on a
 * coroutine through CoroutinesRoom.execute. Reads build a pooled RoomSQLiteQuery per call, bind
 * arguments in placeholder order, look up the ten column indices by name, turn each cursor row
 * into a DndSessionLog and free the cursor and query in a finally block. getSessionLogsByStory
 * instead returns a Flow that runs its query again whenever the table changes. The only state kept
 * between calls is the database handle and the three statement holders.
 */
package com.galderen.ai.data.local.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galderen.ai.data.local.entity.DndSessionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DndSessionLogDao_Impl implements DndSessionLogDao {
  // Single database handle used for every query, cursor and transaction in this class. The
  // insertion adapter and both delete statement holders are tied to it at construction, so they
  // must not be used with another database.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the per-entity binding logic. insertSessionLog and
  // insertSessionLogs both use it, so a change to the column list or bind order here changes both
  // insert paths at once.
  private final EntityInsertionAdapter<DndSessionLog> __insertionAdapterOfDndSessionLog;

  // Reusable statement for deleting one log by id. Each use acquires it, binds the id, executes
  // and then releases it. Release is what lets the cached statement be handed out again to the
  // next caller.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSessionLog;

  // Reusable statement for deleting every log of one story, with the same acquire, bind, execute
  // and release cycle as the single-row delete.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSessionLogsByStory;

  // Only stores the handle and defines the SQL for the three write helpers. No rows are read or
  // written here, so building the DAO costs nothing until a method is called.
  public DndSessionLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDndSessionLog = new EntityInsertionAdapter<DndSessionLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that clashes with an existing row on a primary or unique key
        // replaces that row instead of raising a constraint error. Saving a log again under the
        // same key therefore overwrites it. The ten placeholders follow the column list, and the
        // bind method must fill them in exactly this order.
        return "INSERT OR REPLACE INTO `dnd_session_logs` (`id`,`storyId`,`sessionNumber`,`realTimestamp`,`gameTime`,`gameTimestamp`,`eventsJson`,`diceRollsJson`,`playerChoicesJson`,`summary`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 10 from the entity in column order. Positions 1 to 6 are bound
      // with no null check, so those getters are expected to return values. Positions 7 to 10 turn
      // a Java null into SQL NULL, and these are the same four columns the read methods check with
      // isNull.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndSessionLog entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        // sessionNumber is an int, which bindLong widens to a long. Session 3, for example, is
        // stored as the integer 3 with no loss.
        statement.bindLong(3, entity.getSessionNumber());
        statement.bindLong(4, entity.getRealTimestamp());
        statement.bindString(5, entity.getGameTime());
        statement.bindLong(6, entity.getGameTimestamp());
        // Each of the four optional text columns uses this if/else form. Without the explicit
        // bindNull, a null value would reach bindString instead of being stored as NULL.
        if (entity.getEventsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEventsJson());
        }
        if (entity.getDiceRollsJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDiceRollsJson());
        }
        if (entity.getPlayerChoicesJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlayerChoicesJson());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSummary());
        }
      }
    };
    this.__preparedStmtOfDeleteSessionLog = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The single placeholder is the log id, bound fresh on every call before the statement
        // runs.
        final String _query = "DELETE FROM dnd_session_logs WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSessionLogsByStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches on storyId rather than id, so one call removes all sessions of that story,
        // whatever their count.
        final String _query = "DELETE FROM dnd_session_logs WHERE storyId = ?";
        return _query;
      }
    };
  }

  // Passing true to CoroutinesRoom.execute runs the callable on the database's transaction
  // dispatcher. The explicit begin and end below then make the insert atomic.
  @Override
  public Object insertSessionLog(final DndSessionLog log,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful has to run before endTransaction in the finally block, or the
        // insert is rolled back. If insert throws, the success flag is never set, so
        // endTransaction undoes any partial write and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDndSessionLog.insert(log);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin value for a suspend function that returns nothing. It lets
          // the callable finish the continuation normally.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The whole list goes into one transaction, so a failure on any element rolls back every row
  // written before it. An empty list commits an empty transaction and changes nothing. Duplicate
  // keys within the list follow OR REPLACE, so the later element wins.
  @Override
  public Object insertSessionLogs(final List<DndSessionLog> logs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter walks the list and binds and executes the same compiled statement once per
          // element, rather than building a new INSERT for each row.
          __insertionAdapterOfDndSessionLog.insert(logs);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deleting an id that does not exist changes zero rows and is not an error. The affected-row
  // count from executeUpdateDelete is discarded, so callers cannot tell whether anything was
  // removed.
  @Override
  public Object deleteSessionLog(final String logId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquire hands back the shared compiled statement. It must always be paired with the
        // release in the outer finally so later deletes can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSessionLog.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, logId);
        // The outer try only covers release, and the inner try only covers the transaction. A
        // failing delete therefore rolls back first and then still returns the statement to its
        // holder.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Runs on both success and failure paths. Skipping it would leave the shared statement
          // marked as in use.
          __preparedStmtOfDeleteSessionLog.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every session of the story inside one transaction, so a reader never sees a partly
  // deleted story. A story with no rows is a no-op.
  @Override
  public Object deleteSessionLogsByStory(final String storyId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Uses its own statement holder, separate from the single-id delete, so both kinds of
        // delete can be acquired without handing out the same compiled statement twice.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSessionLogsByStory.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, storyId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSessionLogsByStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // The query is acquired and bound on the caller's thread. Only the cursor work runs inside the
  // callable. The false flag means no transaction is opened, and the cancellation signal ties the
  // read to the calling coroutine's cancellation.
  @Override
  public Object getSessionLogById(final String logId,
      final Continuation<? super DndSessionLog> $completion) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE id = ?";
    // RoomSQLiteQuery.acquire takes an instance from a shared pool sized by the argument count,
    // here 1. Each acquired query must be released exactly once, which the finally block below
    // does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, logId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndSessionLog>() {
      @Override
      @Nullable
      public DndSessionLog call() throws Exception {
        // The false argument asks DBUtil not to copy the result into a separate cursor, so rows
        // are read straight from the database cursor. That cursor must be closed in the finally
        // block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are found once by column name rather than by position, so the mapping does not
          // depend on the column order SELECT * returns. getColumnIndexOrThrow throws if a column
          // is missing, so a table without, say, summary fails here instead of reading the wrong
          // data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final DndSessionLog _result;
          // moveToFirst is false when no row matched, and then the method returns null. Only the
          // first row is read, so if more than one row shared an id, only one would come back.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            // Only the four nullable columns get an isNull check, matching the four columns the
            // insert adapter may bind as NULL. The other six are read directly.
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            // Constructor arguments follow the same order as the INSERT column list: id, storyId,
            // sessionNumber, realTimestamp, gameTime, gameTimestamp, then the three JSON fields
            // and summary.
            _result = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both happen on error
          // paths too. Releasing only after the cursor is done keeps the pool from reusing a query
          // whose results are still being read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow instead of suspending, so nothing runs until a collector subscribes. Each
  // emission is the full list of the story's sessions ordered by sessionNumber ascending. For
  // example, stored sessions 4, 1 and 2 arrive as 1, 2, 4.
  @Override
  public Flow<List<DndSessionLog>> getSessionLogsByStory(final String storyId) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? ORDER BY sessionNumber ASC";
    // The query is bound once here and reused for every re-run of the Flow. It is therefore not
    // released in the callable's finally block but in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // The table-name array tells Room which writes should trigger a new query. Any insert or
    // delete on dnd_session_logs, including other stories' rows, makes the Flow query again and
    // emit a fresh list. A query that read more tables would need those names added here to stay
    // current.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_session_logs"}, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        // This callable runs once per emission. Each run opens its own cursor over the same bound
        // statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          // Capacity comes from the cursor's row count, so the list does not grow while filling. A
          // story with no sessions yields an empty list, never null.
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement must survive for the next emission, so
          // releasing it at this point would break later re-queries.
          _cursor.close();
        }
      }

      // Releases the pooled query when the callable object is garbage collected. When the
      // statement goes back to the pool therefore depends on the collector, not on when the Flow
      // stops being collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // ORDER BY sessionNumber DESC with LIMIT returns the newest sessions first. For example, with
  // sessions 1 to 5 and limit 3, the result is 5, 4, 3. A limit of 0 gives an empty list, and in
  // SQLite a negative LIMIT means no upper bound, so every session of the story is returned.
  @Override
  public Object getRecentSessionLogs(final String storyId, final int limit,
      final Continuation<? super List<DndSessionLog>> $completion) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? ORDER BY sessionNumber DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The second placeholder is the LIMIT value. The int is widened to a long by bindLong, so any
    // int fits.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        // Mapping is the same as in the list-returning methods. Rows come back already sorted by
        // SQLite, and the loop keeps that order.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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

  // Matches on both storyId and sessionNumber. LIMIT 1 with no ORDER BY means that if two rows
  // share the pair, which one is returned is up to SQLite. No match gives null.
  @Override
  public Object getSessionLogByNumber(final String storyId, final int sessionNumber,
      final Continuation<? super DndSessionLog> $completion) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND sessionNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // sessionNumber is bound as a long into the second placeholder. The order of the two binds
    // must match the order of the ? marks in the SQL.
    _statement.bindLong(_argIndex, sessionNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndSessionLog>() {
      @Override
      @Nullable
      public DndSessionLog call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final DndSessionLog _result;
          // Same single-row pattern as the lookup by id: a first row becomes the result and an
          // empty cursor becomes null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _result = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // BETWEEN includes both ends. With startTime 100 and endTime 200, rows stamped exactly 100 or
  // 200 are included. If startTime is greater than endTime, nothing matches and the list is empty.
  // Results are ordered by sessionNumber, not by realTimestamp, so a session with a later
  // timestamp but a lower number comes first.
  @Override
  public Object getSessionLogsInTimeRange(final String storyId, final long startTime,
      final long endTime, final Continuation<? super List<DndSessionLog>> $completion) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND realTimestamp BETWEEN ? AND ? ORDER BY sessionNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The range bounds fill the second and third placeholders in order. Swapping these binds would
    // swap the ends of the range.
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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

  // Same inclusive BETWEEN filter as the real-time range, but on the gameTimestamp column. The
  // gameTime text column plays no part in the filter. Ordering is again by sessionNumber
  // ascending.
  @Override
  public Object getSessionLogsInGameTimeRange(final String storyId, final long startGameTime,
      final long endGameTime, final Continuation<? super List<DndSessionLog>> $completion) {
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND gameTimestamp BETWEEN ? AND ? ORDER BY sessionNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startGameTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endGameTime);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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
  public Object searchSessionLogs(final String storyId, final String keyword,
      final Continuation<? super List<DndSessionLog>> $completion) {
    // The pattern is built inside SQL by joining '%', the bound keyword and '%', so the keyword is
    // passed as a value and never spliced into the statement text. SQLite's LIKE ignores case for
    // ASCII letters by default, and any % or _ in the keyword acts as a wildcard. An empty keyword
    // gives '%%', which matches every non-NULL summary. A NULL summary never matches.
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND summary LIKE '%' || ? || '%' ORDER BY sessionNumber DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The keyword is bound as a string, so characters such as quotes in it need no escaping.
    _statement.bindString(_argIndex, keyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Matches come back newest session first, because of DESC on sessionNumber.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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
  public Object searchSessionLogsByEvent(final String storyId, final String eventKeyword,
      final Continuation<? super List<DndSessionLog>> $completion) {
    // Runs the same substring match against the raw eventsJson text, so it also hits JSON keys,
    // quotes and punctuation, not just event values. For example, a keyword equal to a key name
    // that appears in every event matches every row that has events. Rows with NULL eventsJson
    // never match.
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND eventsJson LIKE '%' || ? || '%' ORDER BY sessionNumber DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventKeyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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
  public Object getSessionLogCount(final String storyId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, even for a story with no logs, where the value is 0.
    final String _sql = "SELECT COUNT(*) FROM dnd_session_logs WHERE storyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The else branch returning 0 only applies if the cursor had no row at all. The normal
          // empty-story case already yields 0 from the single COUNT row.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The result has one unnamed column, so it is read by position 0 instead of through a
            // name lookup.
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
  public Object getMaxSessionNumber(final String storyId,
      final Continuation<? super Integer> $completion) {
    // MAX gives the highest stored number, not the count. For sessions 1, 2 and 7 it returns 7,
    // while the count would be 3. With no matching rows, SQLite still returns one row whose value
    // is NULL.
    final String _sql = "SELECT MAX(sessionNumber) FROM dnd_session_logs WHERE storyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            // The NULL case is what happens for a story with no sessions, and it maps to a null
            // Integer. Callers must handle null before doing arithmetic such as adding 1 for a
            // next session number.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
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
  public Object getLatestSessionLog(final String storyId,
      final Continuation<? super DndSessionLog> $completion) {
    // "Latest" means the highest sessionNumber, not the newest realTimestamp or gameTimestamp. A
    // session inserted later with a smaller number is not returned. No rows gives null.
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? ORDER BY sessionNumber DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndSessionLog>() {
      @Override
      @Nullable
      public DndSessionLog call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final DndSessionLog _result;
          // At most one row can arrive because of LIMIT 1, so moveToFirst alone decides between a
          // mapped log and null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _result = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
          } else {
            _result = null;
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
  public Object getSessionLogsForArchiving(final String storyId, final int beforeSession,
      final Continuation<? super List<DndSessionLog>> $completion) {
    // The comparison is <=, so the session numbered beforeSession is itself included. For example,
    // beforeSession 3 returns sessions 1, 2 and 3 in ascending order. A value below the smallest
    // stored number gives an empty list.
    final String _sql = "SELECT * FROM dnd_session_logs WHERE storyId = ? AND sessionNumber <= ? ORDER BY sessionNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The int bound is widened to a long by bindLong for the second placeholder. Its order after
    // storyId must match the SQL.
    _statement.bindLong(_argIndex, beforeSession);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndSessionLog>>() {
      @Override
      @NonNull
      public List<DndSessionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTime");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfDiceRollsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "diceRollsJson");
          final int _cursorIndexOfPlayerChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "playerChoicesJson");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final List<DndSessionLog> _result = new ArrayList<DndSessionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndSessionLog _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final int _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final String _tmpGameTime;
            _tmpGameTime = _cursor.getString(_cursorIndexOfGameTime);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final String _tmpEventsJson;
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null;
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            }
            final String _tmpDiceRollsJson;
            if (_cursor.isNull(_cursorIndexOfDiceRollsJson)) {
              _tmpDiceRollsJson = null;
            } else {
              _tmpDiceRollsJson = _cursor.getString(_cursorIndexOfDiceRollsJson);
            }
            final String _tmpPlayerChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPlayerChoicesJson)) {
              _tmpPlayerChoicesJson = null;
            } else {
              _tmpPlayerChoicesJson = _cursor.getString(_cursorIndexOfPlayerChoicesJson);
            }
            final String _tmpSummary;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _tmpSummary = null;
            } else {
              _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            }
            _item = new DndSessionLog(_tmpId,_tmpStoryId,_tmpSessionNumber,_tmpRealTimestamp,_tmpGameTime,_tmpGameTimestamp,_tmpEventsJson,_tmpDiceRollsJson,_tmpPlayerChoicesJson,_tmpSummary);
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

  // Returns an empty list because every column here is read and written as a plain string or
  // integer, so no type converter classes have to be supplied for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
