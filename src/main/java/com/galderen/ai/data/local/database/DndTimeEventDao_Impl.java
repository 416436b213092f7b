/*
 * Stores and reads per-story time-passage records in the dnd_time_events table through Room. Each
 * write goes through either an insertion adapter or one of two reusable delete statements, runs
 * inside a transaction, and is dispatched by CoroutinesRoom.execute, so callers suspend on the
 * Continuation. Each read binds its arguments into a pooled RoomSQLiteQuery, runs it on a cursor,
 * and rebuilds DndTimeEvent objects from the same twelve columns in the same order. One read
 * returns a Flow that re-runs its query whenever the table changes. The single database passed to
 * the constructor backs every operation.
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

import com.galderen.ai.data.local.entity.DndTimeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DndTimeEventDao_Impl implements DndTimeEventDao {
  // Database shared by every method here. It opens and ends transactions, runs queries, and is the
  // target the adapter and the shared statements compile against.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both insert methods. It compiles the INSERT OR
  // REPLACE text and fills its twelve placeholders from one DndTimeEvent through bind.
  private final EntityInsertionAdapter<DndTimeEvent> __insertionAdapterOfDndTimeEvent;

  // Reusable compiled statement for deleting a single row by id. Callers must acquire it, bind,
  // execute and then release it, so that later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTimeEvent;

  // Reusable compiled statement for deleting all rows of one story. It follows the same acquire,
  // bind, execute, release cycle as the single-row delete.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTimeEventsByStory;

  // Builds the insertion adapter and the two delete statements once, all tied to the given
  // database. Nothing is queried here; the SQL is only compiled when an operation first needs it.
  public DndTimeEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDndTimeEvent = new EntityInsertionAdapter<DndTimeEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means an insert that hits a unique constraint replaces the existing row
        // instead of failing, so re-inserting an event with the same key overwrites it. The column
        // order here fixes the bind indexes 1 to 12 used below.
        return "INSERT OR REPLACE INTO `dnd_time_events` (`id`,`storyId`,`realTimestamp`,`gameTimestamp`,`previousGameTime`,`timePassedSeconds`,`triggerAction`,`timeDescription`,`narrativeImpact`,`npcMovementJson`,`worldChangesJson`,`triggeredEventsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndTimeEvent entity) {
        // Indexes 1 to 7 are bound with no null check: id, storyId and triggerAction as text, and
        // the three timestamps plus timePassedSeconds as integers. These fields are therefore
        // expected to always hold values.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        statement.bindLong(3, entity.getRealTimestamp());
        statement.bindLong(4, entity.getGameTimestamp());
        statement.bindLong(5, entity.getPreviousGameTime());
        statement.bindLong(6, entity.getTimePassedSeconds());
        statement.bindString(7, entity.getTriggerAction());
        // Columns 8 to 12 are optional text. A null getter result binds SQL NULL, which the
        // readers below turn back into null through their isNull checks.
        if (entity.getTimeDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTimeDescription());
        }
        if (entity.getNarrativeImpact() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNarrativeImpact());
        }
        if (entity.getNpcMovementJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNpcMovementJson());
        }
        if (entity.getWorldChangesJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getWorldChangesJson());
        }
        if (entity.getTriggeredEventsJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getTriggeredEventsJson());
        }
      }
    };
    // Single-parameter delete keyed on id, used only by deleteTimeEvent.
    this.__preparedStmtOfDeleteTimeEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dnd_time_events WHERE id = ?";
        return _query;
      }
    };
    // Single-parameter delete keyed on storyId, used only by deleteTimeEventsByStory.
    this.__preparedStmtOfDeleteTimeEventsByStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dnd_time_events WHERE storyId = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one event. The true flag tells CoroutinesRoom.execute that the block runs
  // in a transaction. The block finishes with Unit once the insert has been committed.
  @Override
  public Object insertTimeEvent(final DndTimeEvent event, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. If insert throws, the transaction rolls back and the exception propagates to
        // the suspended caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDndTimeEvent.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The whole list is written inside one transaction, so a failure on any element rolls back every
  // row this call had already inserted. An empty list commits a transaction that changes nothing.
  @Override
  public Object insertTimeEvents(final List<DndTimeEvent> events,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDndTimeEvent.insert(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the row whose id matches. An id with no match deletes zero rows without error, and the
  // affected-row count from executeUpdateDelete is discarded.
  @Override
  public Object deleteTimeEvent(final String eventId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTimeEvent.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, eventId);
        // The outer finally releases the shared statement back to its holder even when the delete
        // or the transaction throws, so the next caller can acquire it again.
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
          __preparedStmtOfDeleteTimeEvent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every event of one story in a single statement and transaction. A story with no rows
  // is a no-op.
  @Override
  public Object deleteTimeEventsByStory(final String storyId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTimeEventsByStory.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, storyId);
        // The transaction is nested inside the release block. The statement is therefore released
        // only after the transaction has ended, whether it committed or rolled back.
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
          __preparedStmtOfDeleteTimeEventsByStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one event by id. The query is acquired and bound on the calling thread before
  // dispatch. The cancellation signal lets a cancelled coroutine abort the running query, and
  // false marks the read as not needing a transaction.
  @Override
  public Object getTimeEventById(final String eventId, final Continuation<? super DndTimeEvent> $completion) {
    final String _sql = "SELECT * FROM dnd_time_events WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndTimeEvent>() {
      @Override
      @Nullable
      public DndTimeEvent call() throws Exception {
        // Column positions are resolved by name once per query. getColumnIndexOrThrow throws if
        // the table lacks any of the twelve expected columns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          final DndTimeEvent _result;
          // Only the first row is read. If moveToFirst fails because no row matched the id, the
          // result is null rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            // timePassedSeconds is read as an int although it was bound as a long on insert. A
            // stored value outside the int range would not come back as written.
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            // The nullable text columns check isNull before reading, mirroring the bindNull
            // branches in the insertion adapter.
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            // Constructor argument order must match the DndTimeEvent constructor's parameter
            // order. Every reader in this class builds the entity the same way.
            _result = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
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

  // Returns a Flow of all events in one story, ordered by gameTimestamp from oldest to newest. The
  // Flow observes the dnd_time_events table and re-runs the callable after every committed change
  // to it, so each insert or delete produces a fresh list.
  @Override
  public Flow<List<DndTimeEvent>> getTimeEventsByStory(final String storyId) {
    final String _sql = "SELECT * FROM dnd_time_events WHERE storyId = ? ORDER BY gameTimestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // Unlike the suspend reads, this query takes no cancellation signal. Stopping collection of
    // the Flow is what ends the re-query cycle.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_time_events"}, new Callable<List<DndTimeEvent>>() {
      @Override
      @NonNull
      public List<DndTimeEvent> call() throws Exception {
        // The same bound _statement is reused for every emission. For that reason only the cursor
        // is closed here, not the statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          // The list is pre-sized from the cursor's row count. An empty result gives an empty
          // list, never null.
          final List<DndTimeEvent> _result = new ArrayList<DndTimeEvent>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once in the
          // ORDER BY order.
          while (_cursor.moveToNext()) {
            final DndTimeEvent _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            _item = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement outlives individual queries. It is released only when the callable
      // itself is garbage-collected, after which no further emission can use it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns up to limit events of a story, newest game time first. For example, with events at
  // gameTimestamp 10, 20, 30, 40 and 50 and limit 3, the result is 50, 40, 30. In SQLite, a
  // negative LIMIT applies no upper bound.
  @Override
  public Object getRecentTimeEvents(final String storyId, final int limit,
      final Continuation<? super List<DndTimeEvent>> $completion) {
    final String _sql = "SELECT * FROM dnd_time_events WHERE storyId = ? ORDER BY gameTimestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The int limit is widened and bound as a long into the second placeholder, after storyId in
    // the first.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndTimeEvent>>() {
      @Override
      @NonNull
      public List<DndTimeEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          // With limit 0 the cursor is empty and an empty list is returned.
          final List<DndTimeEvent> _result = new ArrayList<DndTimeEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndTimeEvent _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            _item = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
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

  // Returns events whose gameTimestamp lies in the inclusive range, oldest first. With start 100
  // and end 200, events at exactly 100 and 200 are included. If start is greater than end, BETWEEN
  // matches nothing and the list is empty.
  @Override
  public Object getTimeEventsInRange(final String storyId, final long startTime, final long endTime,
      final Continuation<? super List<DndTimeEvent>> $completion) {
    final String _sql = "SELECT * FROM dnd_time_events WHERE storyId = ? AND gameTimestamp BETWEEN ? AND ? ORDER BY gameTimestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // Bind order must follow the placeholders: storyId first, then the lower bound, then the upper
    // bound.
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndTimeEvent>>() {
      @Override
      @NonNull
      public List<DndTimeEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          // The result keeps ascending game-time order, so callers can walk the range
          // chronologically without sorting.
          final List<DndTimeEvent> _result = new ArrayList<DndTimeEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndTimeEvent _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            _item = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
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

  // Substring search on triggerAction within one story, newest game time first. For example, the
  // keyword rest matches a triggerAction of long rest.
  @Override
  public Object searchTimeEvents(final String storyId, final String keyword,
      final Continuation<? super List<DndTimeEvent>> $completion) {
    // The keyword is concatenated between % signs in SQL, so any % or _ inside it also acts as a
    // wildcard. An empty keyword matches every row of the story whose triggerAction is not null.
    // SQLite's default LIKE ignores ASCII letter case.
    final String _sql = "SELECT * FROM dnd_time_events WHERE storyId = ? AND triggerAction LIKE '%' || ? || '%' ORDER BY gameTimestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, keyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndTimeEvent>>() {
      @Override
      @NonNull
      public List<DndTimeEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          // Rows come back in descending gameTimestamp order, so the most recent match is at index
          // 0.
          final List<DndTimeEvent> _result = new ArrayList<DndTimeEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndTimeEvent _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            _item = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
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

  // Sums timePassedSeconds over a story. For example, rows of 60 and 120 give 180. SUM yields SQL
  // NULL when no rows match, so a story with no events returns null rather than 0.
  @Override
  public Object getTotalTimePassed(final String storyId,
      final Continuation<? super Long> $completion) {
    final String _sql = "SELECT SUM(timePassedSeconds) FROM dnd_time_events WHERE storyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The aggregate query yields one row even when nothing matched. The isNull check on that
          // row is what turns an empty story into null.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The sum is read as a long, so totals beyond the int range read back intact, unlike
              // the per-row int read of timePassedSeconds.
              _result = _cursor.getLong(0);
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

  // Counts the events of one story. COUNT(*) returns 0 when nothing matches, so the result is a
  // number, not null.
  @Override
  public Object getTimeEventCount(final String storyId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM dnd_time_events WHERE storyId = ?";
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
          // The fallback to 0 covers a cursor with no row. The aggregate query normally returns
          // exactly one row.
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

  // Returns the event with the largest gameTimestamp in a story, or null if the story has no
  // events. When several events share the top timestamp, SQLite does not define which one is
  // returned.
  @Override
  public Object getLastTimeEvent(final String storyId,
      final Continuation<? super DndTimeEvent> $completion) {
    final String _sql = "SELECT * FROM dnd_time_events WHERE storyId = ? ORDER BY gameTimestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndTimeEvent>() {
      @Override
      @Nullable
      public DndTimeEvent call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfRealTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "realTimestamp");
          final int _cursorIndexOfGameTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "gameTimestamp");
          final int _cursorIndexOfPreviousGameTime = CursorUtil.getColumnIndexOrThrow(_cursor, "previousGameTime");
          final int _cursorIndexOfTimePassedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassedSeconds");
          final int _cursorIndexOfTriggerAction = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAction");
          final int _cursorIndexOfTimeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "timeDescription");
          final int _cursorIndexOfNarrativeImpact = CursorUtil.getColumnIndexOrThrow(_cursor, "narrativeImpact");
          final int _cursorIndexOfNpcMovementJson = CursorUtil.getColumnIndexOrThrow(_cursor, "npcMovementJson");
          final int _cursorIndexOfWorldChangesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "worldChangesJson");
          final int _cursorIndexOfTriggeredEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "triggeredEventsJson");
          final DndTimeEvent _result;
          // LIMIT 1 leaves at most one row, so moveToFirst decides between building the entity and
          // returning null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final long _tmpRealTimestamp;
            _tmpRealTimestamp = _cursor.getLong(_cursorIndexOfRealTimestamp);
            final long _tmpGameTimestamp;
            _tmpGameTimestamp = _cursor.getLong(_cursorIndexOfGameTimestamp);
            final long _tmpPreviousGameTime;
            _tmpPreviousGameTime = _cursor.getLong(_cursorIndexOfPreviousGameTime);
            final int _tmpTimePassedSeconds;
            _tmpTimePassedSeconds = _cursor.getInt(_cursorIndexOfTimePassedSeconds);
            final String _tmpTriggerAction;
            _tmpTriggerAction = _cursor.getString(_cursorIndexOfTriggerAction);
            final String _tmpTimeDescription;
            if (_cursor.isNull(_cursorIndexOfTimeDescription)) {
              _tmpTimeDescription = null;
            } else {
              _tmpTimeDescription = _cursor.getString(_cursorIndexOfTimeDescription);
            }
            final String _tmpNarrativeImpact;
            if (_cursor.isNull(_cursorIndexOfNarrativeImpact)) {
              _tmpNarrativeImpact = null;
            } else {
              _tmpNarrativeImpact = _cursor.getString(_cursorIndexOfNarrativeImpact);
            }
            final String _tmpNpcMovementJson;
            if (_cursor.isNull(_cursorIndexOfNpcMovementJson)) {
              _tmpNpcMovementJson = null;
            } else {
              _tmpNpcMovementJson = _cursor.getString(_cursorIndexOfNpcMovementJson);
            }
            final String _tmpWorldChangesJson;
            if (_cursor.isNull(_cursorIndexOfWorldChangesJson)) {
              _tmpWorldChangesJson = null;
            } else {
              _tmpWorldChangesJson = _cursor.getString(_cursorIndexOfWorldChangesJson);
            }
            final String _tmpTriggeredEventsJson;
            if (_cursor.isNull(_cursorIndexOfTriggeredEventsJson)) {
              _tmpTriggeredEventsJson = null;
            } else {
              _tmpTriggeredEventsJson = _cursor.getString(_cursorIndexOfTriggeredEventsJson);
            }
            _result = new DndTimeEvent(_tmpId,_tmpStoryId,_tmpRealTimestamp,_tmpGameTimestamp,_tmpPreviousGameTime,_tmpTimePassedSeconds,_tmpTriggerAction,_tmpTimeDescription,_tmpNarrativeImpact,_tmpNpcMovementJson,_tmpWorldChangesJson,_tmpTriggeredEventsJson);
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

  // Reports that no type converters are needed, since every column maps directly to String, long
  // or int.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
