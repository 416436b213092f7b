/*
 * Stores and loads story rows in the SQLite table dnd_stories through Room, turning each row of
 * eighteen columns into a DndStory and back. Each write is a suspending call that runs its own
 * transaction through CoroutinesRoom.execute. Single-row lookups and counts are suspending reads,
 * and list lookups return Flows that run the query again whenever dnd_stories changes. The SQL for
 * the eight write paths is fixed in the constructor. Writes by id acquire a shared statement, bind
 * it, execute it and release it. Reads bind a pooled RoomSQLiteQuery before the work starts and
 * release it when done, or, for flows, only when the callable is finalized.
 */
package com.galderen.ai.data.local.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galderen.ai.data.local.entity.DndStory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements DndStoryDao against one RoomDatabase. Every method goes through the __db passed to
 * the constructor, so all story reads and writes share that database's connection handling,
 * transaction state and table-invalidation tracking. The class holds no mutable state of its own;
 * the eight statement fields are assigned once and only their contents are rebound per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DndStoryDao_Impl implements DndStoryDao {
  // Database handle used for transactions, cursors and Flow invalidation. The adapters and shared
  // statements below are built on the same instance, so it must be the database that owns the
  // dnd_stories table.
  private final RoomDatabase __db;

  // Binds all eighteen DndStory properties into an INSERT OR REPLACE; used only by insertStory.
  private final EntityInsertionAdapter<DndStory> __insertionAdapterOfDndStory;

  // Binds a whole DndStory into an UPDATE keyed by id; used only by updateStory, which hands it
  // one entity per call.
  private final EntityDeletionOrUpdateAdapter<DndStory> __updateAdapterOfDndStory;

  // Shared one-argument DELETE by id; deleteStory acquires it, binds the id and releases it after
  // each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStory;

  // Shared statement that clears isActive and stamps updatedAt for one id; parameter 1 is the
  // timestamp, parameter 2 the id.
  private final SharedSQLiteStatement __preparedStmtOfDeactivateStory;

  // Twin of the deactivate statement that sets isActive to 1; it takes the same parameter order,
  // timestamp then id.
  private final SharedSQLiteStatement __preparedStmtOfActivateStory;

  // Shared statement that rewrites gameTimeSeconds, displayTime and updatedAt for one id; it takes
  // four parameters in that order, with the id last.
  private final SharedSQLiteStatement __preparedStmtOfUpdateGameTime;

  // Shared statement that rewrites storyState and updatedAt for one id; it takes three parameters:
  // state, timestamp, id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStoryState;

  // Builds every adapter and shared statement up front and only stores them. Each createQuery
  // supplies the SQL, and binding happens later, per call, so building this object runs no SQL.
  public DndStoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insertion adapter whose bind order must match the column list in createQuery exactly; adding
    // a column to DndStory means extending both the SQL and bind, or values land in the wrong
    // columns.
    this.__insertionAdapterOfDndStory = new EntityInsertionAdapter<DndStory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE turns a conflicting insert into delete-then-insert in SQLite. Inserting a
        // story whose row already exists on a unique or primary key overwrites that whole row
        // rather than failing, so insertStory also works as an upsert.
        return "INSERT OR REPLACE INTO `dnd_stories` (`id`,`dollId`,`userId`,`dollRole`,`title`,`storyScript`,`currentChapter`,`storyState`,`worldBibleJson`,`storyArcJson`,`gameTimeSeconds`,`displayTime`,`playerGoal`,`playerGoalType`,`isActive`,`combatSaveDataJson`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the eighteen placeholders in column order. Nullable properties get an explicit
      // bindNull; id, dollId, userId, title, storyState and displayTime are bound directly with no
      // null branch, so callers must supply values for them.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndStory entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDollId());
        statement.bindString(3, entity.getUserId());
        // dollRole is optional: a null role is stored as SQL NULL, and the readers below turn NULL
        // back into a null property rather than an empty string.
        if (entity.getDollRole() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDollRole());
        }
        statement.bindString(5, entity.getTitle());
        if (entity.getStoryScript() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStoryScript());
        }
        if (entity.getCurrentChapter() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCurrentChapter());
        }
        // storyState is one of the non-null text columns; updateStoryState later overwrites just
        // this column and updatedAt without touching the rest of the row.
        statement.bindString(8, entity.getStoryState());
        if (entity.getWorldBibleJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getWorldBibleJson());
        }
        if (entity.getStoryArcJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStoryArcJson());
        }
        // gameTimeSeconds, createdAt and updatedAt are Java longs bound as SQLite integers; they
        // are read back with getLong, so values of any long size round-trip unchanged.
        statement.bindLong(11, entity.getGameTimeSeconds());
        statement.bindString(12, entity.getDisplayTime());
        if (entity.getPlayerGoal() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPlayerGoal());
        }
        if (entity.getPlayerGoalType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPlayerGoalType());
        }
        final int _tmp;
        // SQLite has no boolean type, so isActive is stored as the integer 1 or 0. The queries
        // below filter on isActive = 1, which depends on exactly 1 being written for true.
        _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getCombatSaveDataJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCombatSaveDataJson());
        }
        statement.bindLong(17, entity.getCreatedAt());
        statement.bindLong(18, entity.getUpdatedAt());
      }
    };
    // Update adapter: the same eighteen SET bindings as the insert, plus a nineteenth parameter
    // for the WHERE clause.
    this.__updateAdapterOfDndStory = new EntityDeletionOrUpdateAdapter<DndStory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT rolls back just this statement if a constraint fails. If no row has the
        // given id, nothing changes and no error is raised, unlike the insert, which would create
        // the row.
        return "UPDATE OR ABORT `dnd_stories` SET `id` = ?,`dollId` = ?,`userId` = ?,`dollRole` = ?,`title` = ?,`storyScript` = ?,`currentChapter` = ?,`storyState` = ?,`worldBibleJson` = ?,`storyArcJson` = ?,`gameTimeSeconds` = ?,`displayTime` = ?,`playerGoal` = ?,`playerGoalType` = ?,`isActive` = ?,`combatSaveDataJson` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      // Same binding sequence as the insert adapter for parameters 1 to 18. Keeping the two in
      // step matters because both rely on the same column order.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndStory entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDollId());
        statement.bindString(3, entity.getUserId());
        if (entity.getDollRole() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDollRole());
        }
        statement.bindString(5, entity.getTitle());
        if (entity.getStoryScript() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStoryScript());
        }
        if (entity.getCurrentChapter() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCurrentChapter());
        }
        statement.bindString(8, entity.getStoryState());
        if (entity.getWorldBibleJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getWorldBibleJson());
        }
        if (entity.getStoryArcJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStoryArcJson());
        }
        statement.bindLong(11, entity.getGameTimeSeconds());
        statement.bindString(12, entity.getDisplayTime());
        if (entity.getPlayerGoal() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPlayerGoal());
        }
        if (entity.getPlayerGoalType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPlayerGoalType());
        }
        final int _tmp;
        _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getCombatSaveDataJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCombatSaveDataJson());
        }
        statement.bindLong(17, entity.getCreatedAt());
        statement.bindLong(18, entity.getUpdatedAt());
        // Parameter 19 fills WHERE id = ?, so the row is matched by the entity's own id. For
        // example, a story with id "s1" updates the row whose id is "s1", and SET id = ? writes
        // back the same "s1".
        statement.bindString(19, entity.getId());
      }
    };
    // The four remaining statements work by id alone. Each SharedSQLiteStatement reuses one
    // compiled statement between calls; the owning method must release it afterwards so the next
    // caller can reuse it.
    this.__preparedStmtOfDeleteStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dnd_stories WHERE id = ?";
        return _query;
      }
    };
    // Setting isActive to 0 leaves the row in place. It stops matching the isActive = 1 queries
    // but still shows up in getStoriesByDollId, getStoriesByUserId and both count methods.
    this.__preparedStmtOfDeactivateStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_stories SET isActive = 0, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Reverses deactivation for one id. Nothing here clears isActive on other rows of the same
    // doll, so several stories can be active at once; getActiveStoriesByDollId returns them all.
    this.__preparedStmtOfActivateStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_stories SET isActive = 1, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // displayTime is stored as given, next to gameTimeSeconds; this statement does not derive one
    // from the other, so the caller keeps them consistent.
    this.__preparedStmtOfUpdateGameTime = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_stories SET gameTimeSeconds = ?, displayTime = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Writes storyState without reading it first, so concurrent callers follow last-writer-wins on
    // this column.
    this.__preparedStmtOfUpdateStoryState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_stories SET storyState = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the story has been written. The second argument true asks CoroutinesRoom to run
  // the callable as a transaction-bound write, and the continuation receives Unit when it
  // finishes.
  @Override
  public Object insertStory(final DndStory story, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the insert commit as a unit. The same
        // begin/mark-successful/end pattern appears in every write method here.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDndStory.insert(story);
          // Marks the transaction to commit. If insert throws, this line is skipped, and
          // endTransaction in the finally block rolls the work back instead.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs, whether or not the insert succeeded, so a failure never leaves the
          // transaction open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the full-row update has run in its own transaction; fields not changed by the
  // caller are still rewritten from the entity passed in.
  @Override
  public Object updateStory(final DndStory story, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE; the affected-row count it yields is
          // discarded, so a missing id completes silently.
          __updateAdapterOfDndStory.handle(story);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the given id; an id with no row deletes nothing and still completes
  // normally.
  @Override
  public Object deleteStory(final String storyId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquires the shared DELETE statement and binds the id before the transaction starts; the
        // outer try/finally ensures release even if beginTransaction itself throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStory.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, storyId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed (0 or 1 for a unique id); the
            // value is not passed back to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement to its SharedSQLiteStatement lets the next deleteStory reuse
          // the compiled SQL instead of compiling a new statement.
          __preparedStmtOfDeleteStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks one story inactive and sets its updatedAt to the caller's timestamp; this method reads
  // no clock of its own.
  @Override
  public Object deactivateStory(final String storyId, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binding order follows the placeholders in the SQL: for deactivateStory("s1", 1000)
        // parameter 1 becomes 1000 (updatedAt) and parameter 2 becomes "s1", giving UPDATE
        // dnd_stories SET isActive = 0, updatedAt = 1000 WHERE id = 's1'.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateStory.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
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
          // Release sits in the outer finally, after endTransaction, so the statement goes back to
          // the shared slot only once the transaction has closed.
          __preparedStmtOfDeactivateStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same flow as deactivateStory but sets isActive to 1; the timestamp still comes first in the
  // binding order because updatedAt precedes id in the SQL.
  @Override
  public Object activateStory(final String storyId, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfActivateStory.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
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
          __preparedStmtOfActivateStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores the game clock and its display text together in one transaction. For example,
  // updateGameTime("s1", 3600, displayTime, 2000) sets gameTimeSeconds to 3600, displayTime to the
  // given string and updatedAt to 2000 on row "s1".
  @Override
  public Object updateGameTime(final String storyId, final long gameTime,
      final String displayTime, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Four bindings, in SQL order: gameTime, displayTime, timestamp, storyId. Swapping
        // timestamp and gameTime would type-check but store each value in the other column.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGameTime.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, gameTime);
        _argIndex = 2;
        _stmt.bindString(_argIndex, displayTime);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 4;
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
          __preparedStmtOfUpdateGameTime.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces only storyState and updatedAt; the JSON columns, chapter and game time stay as they
  // were.
  @Override
  public Object updateStoryState(final String storyId, final String state, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // state is bound first because storyState is the first placeholder, then updatedAt, then
        // the id used by WHERE.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStoryState.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, state);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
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
          __preparedStmtOfUpdateStoryState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one story by id and yields it, or null when no row matches. The query runs off the
  // caller's thread through CoroutinesRoom.execute with inTransaction false.
  @Override
  public Object getStoryById(final String storyId,
      final Continuation<? super DndStory> $completion) {
    // SELECT * relies on the table's column names rather than positions; the index lookups below
    // map each name to its cursor position.
    final String _sql = "SELECT * FROM dnd_stories WHERE id = ?";
    // Takes a query object from Room's pool sized for one bind argument; it is bound here, before
    // the coroutine starts, and returned to the pool in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // The cancellation signal is handed to CoroutinesRoom.execute, which cancels it if the calling
    // coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndStory>() {
      @Override
      @Nullable
      public DndStory call() throws Exception {
        // Runs the query on the database; the boolean false means the cursor is not copied or
        // sorted, and the cursor is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once per query by name. getColumnIndexOrThrow throws if
          // a column is missing, so a table without one of these eighteen columns fails here
          // rather than reading wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndStory _result;
          // moveToFirst is false on an empty cursor, which is how an unknown id becomes a null
          // result. If more than one row shared an id, only the first would be read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            // Each nullable column is checked with isNull before getString, so a stored NULL
            // becomes a null property; the non-null columns are read directly.
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            // Reads isActive back as an int and treats any non-zero value as true; the writers
            // here only ever store 0 or 1.
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructor arguments follow the same eighteen-column order as the insert binding; a
            // DndStory written by insertStory and read here has every field equal.
            _result = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // A missing row yields null, which the @Nullable on call() declares; callers must
            // handle it.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both run even if a
          // column lookup threw.
          _cursor.close();
          // Returning the query object to the pool ends its use, which is why this one-shot read
          // binds and releases it around a single call.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of every story for a doll, newest updatedAt first. Each emission is a fresh
  // list built from a new cursor.
  @Override
  public Flow<List<DndStory>> getStoriesByDollId(final String dollId) {
    // ORDER BY updatedAt DESC puts the most recently changed story first, and every write method
    // here sets updatedAt: activate, deactivate, game-time and state updates all pass a timestamp.
    final String _sql = "SELECT * FROM dnd_stories WHERE dollId = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dollId);
    // createFlow watches the table named in the array; any write to dnd_stories, including rows
    // for other dolls, makes it run the callable again and emit a new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_stories"}, new Callable<List<DndStory>>() {
      @Override
      @NonNull
      public List<DndStory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is presized to the cursor's row count, so it usually does not grow while
          // being filled; an empty result emits an empty list, never null.
          final List<DndStory> _result = new ArrayList<DndStory>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row exactly once and
          // does nothing for zero rows.
          while (_cursor.moveToNext()) {
            final DndStory _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query object stays bound because the
          // flow reruns the same callable on later table changes.
          _cursor.close();
        }
      }

      // The bound query is released only when the garbage collector finalizes this callable, which
      // ties the query object's lifetime to the flow's callable instead of to one run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same as getStoriesByDollId but keyed on userId, so it gathers a user's stories across all
  // dolls, newest updatedAt first.
  @Override
  public Flow<List<DndStory>> getStoriesByUserId(final String userId) {
    // Filters on userId and orders by updatedAt DESC; rows are returned whatever their isActive
    // value.
    final String _sql = "SELECT * FROM dnd_stories WHERE userId = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    // Also watches dnd_stories as a whole, so a change to any doll's or user's story triggers a
    // requery and a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_stories"}, new Callable<List<DndStory>>() {
      @Override
      @NonNull
      public List<DndStory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<DndStory> _result = new ArrayList<DndStory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndStory _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Like the other flows, the bound query is held until this callable is finalized, since
      // every requery reuses the same bindings.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns one active story for the doll, or null if it has none.
  @Override
  public Object getActiveStoryByDollId(final String dollId,
      final Continuation<? super DndStory> $completion) {
    // LIMIT 1 with no ORDER BY means SQLite returns whichever matching row it reaches first when
    // several are active; getLatestActiveStory orders by updatedAt to pick the most recent.
    final String _sql = "SELECT * FROM dnd_stories WHERE dollId = ? AND isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dollId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndStory>() {
      @Override
      @Nullable
      public DndStory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndStory _result;
          // An empty cursor, meaning no active story for the doll, makes the result null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // Null here covers both a doll with no stories and a doll whose stories are all
            // inactive; the query does not tell these apart.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in the same finally as the cursor, as with the other one-shot reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits every active story for the doll as a list, reissued whenever dnd_stories changes.
  @Override
  public Flow<List<DndStory>> getActiveStoriesByDollId(final String dollId) {
    // No ORDER BY, so the list order is whatever SQLite returns; callers that need newest-first
    // must sort it or use getLatestActiveStory.
    final String _sql = "SELECT * FROM dnd_stories WHERE dollId = ? AND isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dollId);
    // Because activation and deactivation write to dnd_stories, flipping isActive on any row
    // causes this flow to emit again with the updated set.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_stories"}, new Callable<List<DndStory>>() {
      @Override
      @NonNull
      public List<DndStory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<DndStory> _result = new ArrayList<DndStory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndStory _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query once the flow's callable is finalized, matching the other two
      // Flow methods.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts all stories for a doll, active or not, and yields an Integer through the continuation.
  @Override
  public Object getStoryCountByDollId(final String dollId, final Continuation<? super Integer> $completion) {
    // COUNT(*) returns exactly one row, even with no matches: for an unknown doll that row holds
    // 0.
    final String _sql = "SELECT COUNT(*) FROM dnd_stories WHERE dollId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dollId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The else branch returns 0 when the cursor has no row; with COUNT(*) this is a fallback
          // rather than the usual path.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is the only column, so it is read by index 0 rather than by name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          // The count query is closed and released right after one read, like the other suspending
          // queries.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts a user's stories across every doll, whatever their isActive value.
  @Override
  public Object getStoryCountByUserId(final String userId,
      final Continuation<? super Integer> $completion) {
    // Filters by userId only, so the total for a user equals the sum of the per-doll counts of the
    // dolls that user's stories refer to.
    final String _sql = "SELECT COUNT(*) FROM dnd_stories WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  // Returns the active story for the doll with the greatest updatedAt, or null when there is none.
  @Override
  public Object getLatestActiveStory(final String dollId,
      final Continuation<? super DndStory> $completion) {
    // ORDER BY updatedAt DESC with LIMIT 1 picks the most recently touched active story: with
    // active stories stamped 1000 and 2000, the one at 2000 is returned. Ties on updatedAt leave
    // the choice to SQLite.
    final String _sql = "SELECT * FROM dnd_stories WHERE dollId = ? AND isActive = 1 ORDER BY updatedAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dollId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndStory>() {
      @Override
      @Nullable
      public DndStory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDollRole = CursorUtil.getColumnIndexOrThrow(_cursor, "dollRole");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStoryScript = CursorUtil.getColumnIndexOrThrow(_cursor, "storyScript");
          final int _cursorIndexOfCurrentChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "currentChapter");
          final int _cursorIndexOfStoryState = CursorUtil.getColumnIndexOrThrow(_cursor, "storyState");
          final int _cursorIndexOfWorldBibleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldBibleJson");
          final int _cursorIndexOfStoryArcJson = CursorUtil.getColumnIndexOrThrow(_cursor, "storyArcJson");
          final int _cursorIndexOfGameTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimeSeconds");
          final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTime");
          final int _cursorIndexOfPlayerGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoal");
          final int _cursorIndexOfPlayerGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerGoalType");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCombatSaveDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "combatSaveDataJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndStory _result;
          // As in the other single-row readers, only the first row is used, and an empty cursor
          // produces null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDollId;
            _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDollRole;
            if (_cursor.isNull(_cursorIndexOfDollRole)) {
              _tmpDollRole = null;
            } else {
              _tmpDollRole = _cursor.getString(_cursorIndexOfDollRole);
            }
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpStoryScript;
            if (_cursor.isNull(_cursorIndexOfStoryScript)) {
              _tmpStoryScript = null;
            } else {
              _tmpStoryScript = _cursor.getString(_cursorIndexOfStoryScript);
            }
            final String _tmpCurrentChapter;
            if (_cursor.isNull(_cursorIndexOfCurrentChapter)) {
              _tmpCurrentChapter = null;
            } else {
              _tmpCurrentChapter = _cursor.getString(_cursorIndexOfCurrentChapter);
            }
            final String _tmpStoryState;
            _tmpStoryState = _cursor.getString(_cursorIndexOfStoryState);
            final String _tmpWorldBibleJson;
            if (_cursor.isNull(_cursorIndexOfWorldBibleJson)) {
              _tmpWorldBibleJson = null;
            } else {
              _tmpWorldBibleJson = _cursor.getString(_cursorIndexOfWorldBibleJson);
            }
            final String _tmpStoryArcJson;
            if (_cursor.isNull(_cursorIndexOfStoryArcJson)) {
              _tmpStoryArcJson = null;
            } else {
              _tmpStoryArcJson = _cursor.getString(_cursorIndexOfStoryArcJson);
            }
            final long _tmpGameTimeSeconds;
            _tmpGameTimeSeconds = _cursor.getLong(_cursorIndexOfGameTimeSeconds);
            final String _tmpDisplayTime;
            _tmpDisplayTime = _cursor.getString(_cursorIndexOfDisplayTime);
            final String _tmpPlayerGoal;
            if (_cursor.isNull(_cursorIndexOfPlayerGoal)) {
              _tmpPlayerGoal = null;
            } else {
              _tmpPlayerGoal = _cursor.getString(_cursorIndexOfPlayerGoal);
            }
            final String _tmpPlayerGoalType;
            if (_cursor.isNull(_cursorIndexOfPlayerGoalType)) {
              _tmpPlayerGoalType = null;
            } else {
              _tmpPlayerGoalType = _cursor.getString(_cursorIndexOfPlayerGoalType);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            final String _tmpCombatSaveDataJson;
            if (_cursor.isNull(_cursorIndexOfCombatSaveDataJson)) {
              _tmpCombatSaveDataJson = null;
            } else {
              _tmpCombatSaveDataJson = _cursor.getString(_cursorIndexOfCombatSaveDataJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new DndStory(_tmpId,_tmpDollId,_tmpUserId,_tmpDollRole,_tmpTitle,_tmpStoryScript,_tmpCurrentChapter,_tmpStoryState,_tmpWorldBibleJson,_tmpStoryArcJson,_tmpGameTimeSeconds,_tmpDisplayTime,_tmpPlayerGoal,_tmpPlayerGoalType,_tmpIsActive,_tmpCombatSaveDataJson,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // Null means no row for this doll has isActive = 1; inactive stories are never
            // returned by this method.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object goes back to the pool after the cursor closes, so a later call
          // acquires a fresh one.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converters this DAO needs. The list is empty because every column maps
  // directly to String, long or boolean, which are handled inline above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
