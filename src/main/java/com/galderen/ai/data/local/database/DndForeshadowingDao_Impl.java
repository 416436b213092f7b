/*
 * Stores and reads foreshadowing rows in the dnd_foreshadowing SQLite table through Room, mapping
 * each row to a DndForeshadowing with fifteen columns. Every write goes through
 * CoroutinesRoom.execute inside an explicit transaction. A write uses either the insert or update
 * adapter built in the constructor, or one of five shared single-statement queries that is
 * acquired, bound, executed and released per call. Every read binds its arguments into a pooled
 * RoomSQLiteQuery and rebuilds entities column by column, in the same field order the adapters
 * bind. Status moves from 'planted' to 'recalled' or 'abandoned' through dedicated updates, and
 * the active, recalled and count queries filter on those literal strings.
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

import com.galderen.ai.data.local.entity.DndForeshadowing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements DndForeshadowingDao against a single RoomDatabase. Every suspend-style method takes a
 * Kotlin Continuation and returns Object, so Kotlin callers see an ordinary suspend function that
 * finishes with Unit, an entity, a list or a count. All prepared pieces are created once in the
 * constructor and shared by every call on this instance. The unchecked and deprecation warnings
 * are suppressed for the raw generic callables and the older Room helpers used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DndForeshadowingDao_Impl implements DndForeshadowingDao {
  // The database every statement compiles against and every transaction begins and ends on.
  // Transactions opened here nest with any transaction the caller already holds on the same
  // database.
  private final RoomDatabase __db;

  // Builds the INSERT OR REPLACE statement once and binds a DndForeshadowing into it for each
  // insert. It serves both the single-entity insert and the list insert.
  private final EntityInsertionAdapter<DndForeshadowing> __insertionAdapterOfDndForeshadowing;

  // Builds the full-row UPDATE keyed by id. It is used only by updateForeshadowing.
  private final EntityDeletionOrUpdateAdapter<DndForeshadowing> __updateAdapterOfDndForeshadowing;

  // Reusable DELETE by id. Because acquire and release hand the same compiled statement back and
  // forth, two concurrent callers do not share a binding: a busy statement makes acquire compile a
  // fresh one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForeshadowing;

  // Reusable DELETE of every row belonging to one storyId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForeshadowingsByStory;

  // Reusable UPDATE that sets status to 'recalled' and fills the three payoff columns in a single
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkAsRecalled;

  // Reusable UPDATE that sets status to 'abandoned' and touches no other column.
  private final SharedSQLiteStatement __preparedStmtOfMarkAsAbandoned;

  // Reusable UPDATE that rewrites only the urgency column of one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUrgency;

  // Wires the two entity adapters and five shared statements to the given database. Nothing is
  // compiled here: each adapter and statement prepares its SQL lazily on first use. The database
  // must already be built, because the adapters keep a reference to it.
  public DndForeshadowingDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDndForeshadowing = new EntityInsertionAdapter<DndForeshadowing>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, inserting a row that collides on a uniqueness constraint deletes the
        // existing row and writes the new one, so inserting the same id twice leaves one row
        // holding the second entity's values. The fifteen placeholders follow the column list
        // exactly, and bind below must use the same order.
        return "INSERT OR REPLACE INTO `dnd_foreshadowing` (`id`,`storyId`,`description`,`plantedIn`,`plantedScene`,`intendedPayoff`,`possiblePayoffsJson`,`payoffChapter`,`status`,`urgency`,`relatedNPCsJson`,`relatedItemsJson`,`actualPayoff`,`payoffScene`,`payoffTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the fifteen fields by position. Eleven nullable fields are checked first and bound
      // as SQL NULL when absent. id, storyId, description and status are bound without a check, so
      // the code expects them to be present. urgency is an int widened to a long for bindLong.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndForeshadowing entity) {
        // Positions 1 to 3 are the required text columns. Their indexes must match the column list
        // in createQuery.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        statement.bindString(3, entity.getDescription());
        if (entity.getPlantedIn() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPlantedIn());
        }
        if (entity.getPlantedScene() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPlantedScene());
        }
        if (entity.getIntendedPayoff() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIntendedPayoff());
        }
        if (entity.getPossiblePayoffsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPossiblePayoffsJson());
        }
        if (entity.getPayoffChapter() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayoffChapter());
        }
        // status is bound without a null check. The literal 'planted', 'recalled' and 'abandoned'
        // filters elsewhere in this class compare against whatever string is stored here.
        statement.bindString(9, entity.getStatus());
        // urgency is a primitive and is always bound. The ORDER BY urgency DESC queries sort on
        // this value.
        statement.bindLong(10, entity.getUrgency());
        if (entity.getRelatedNPCsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRelatedNPCsJson());
        }
        if (entity.getRelatedItemsJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRelatedItemsJson());
        }
        if (entity.getActualPayoff() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getActualPayoff());
        }
        if (entity.getPayoffScene() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPayoffScene());
        }
        // payoffTime is a boxed Long, so the null test comes before unboxing into bindLong. An
        // unrecalled row therefore stores NULL rather than a number.
        if (entity.getPayoffTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getPayoffTime());
        }
      }
    };
    this.__updateAdapterOfDndForeshadowing = new EntityDeletionOrUpdateAdapter<DndForeshadowing>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column of the row whose id matches the sixteenth placeholder. OR ABORT
        // makes a constraint violation abort this statement and undo its changes. An id with no
        // matching row updates nothing and raises no error.
        return "UPDATE OR ABORT `dnd_foreshadowing` SET `id` = ?,`storyId` = ?,`description` = ?,`plantedIn` = ?,`plantedScene` = ?,`intendedPayoff` = ?,`possiblePayoffsJson` = ?,`payoffChapter` = ?,`status` = ?,`urgency` = ?,`relatedNPCsJson` = ?,`relatedItemsJson` = ?,`actualPayoff` = ?,`payoffScene` = ?,`payoffTime` = ? WHERE `id` = ?";
      }

      // Binds the same fifteen values, in the same order as the insert adapter, then the id a
      // second time for the WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndForeshadowing entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        statement.bindString(3, entity.getDescription());
        if (entity.getPlantedIn() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPlantedIn());
        }
        if (entity.getPlantedScene() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPlantedScene());
        }
        if (entity.getIntendedPayoff() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIntendedPayoff());
        }
        if (entity.getPossiblePayoffsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPossiblePayoffsJson());
        }
        if (entity.getPayoffChapter() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayoffChapter());
        }
        statement.bindString(9, entity.getStatus());
        statement.bindLong(10, entity.getUrgency());
        if (entity.getRelatedNPCsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRelatedNPCsJson());
        }
        if (entity.getRelatedItemsJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRelatedItemsJson());
        }
        if (entity.getActualPayoff() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getActualPayoff());
        }
        if (entity.getPayoffScene() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPayoffScene());
        }
        if (entity.getPayoffTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getPayoffTime());
        }
        // Position 16 is the WHERE id. Because id is also written at position 1 from the same
        // entity, an update never moves a row to a different id.
        statement.bindString(16, entity.getId());
      }
    };
    // Deletes at most the rows whose id equals the bound argument. An id with no row deletes
    // nothing.
    this.__preparedStmtOfDeleteForeshadowing = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dnd_foreshadowing WHERE id = ?";
        return _query;
      }
    };
    // Deletes every foreshadowing row for one story in one statement. The table holds no other
    // link to the story, so this is the only cleanup the class offers per story.
    this.__preparedStmtOfDeleteForeshadowingsByStory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dnd_foreshadowing WHERE storyId = ?";
        return _query;
      }
    };
    // status is written as the literal 'recalled', and the payoff text, scene and time come from
    // three placeholders. The fourth placeholder selects the row by id. Placeholder order here
    // fixes the bind order in markAsRecalled.
    this.__preparedStmtOfMarkAsRecalled = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_foreshadowing SET status = 'recalled', actualPayoff = ?, payoffScene = ?, payoffTime = ? WHERE id = ?";
        return _query;
      }
    };
    // Changes only status. Any payoff values already on the row stay as they were.
    this.__preparedStmtOfMarkAsAbandoned = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_foreshadowing SET status = 'abandoned' WHERE id = ?";
        return _query;
      }
    };
    // Placeholder 1 is the new urgency and placeholder 2 the id. updateUrgency binds them in that
    // order.
    this.__preparedStmtOfUpdateUrgency = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE dnd_foreshadowing SET urgency = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Runs the single insert on Room's transaction dispatcher (inTransaction is true). When insert
  // throws, setTransactionSuccessful is skipped, endTransaction in the finally block rolls back,
  // and the exception surfaces through the coroutine.
  @Override
  public Object insertForeshadowing(final DndForeshadowing foreshadowing,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Insert or replace through the adapter. The generated row id that insert can report is
          // not returned to the caller.
          __insertionAdapterOfDndForeshadowing.insert(foreshadowing);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction, so a failure on any element rolls back every
  // earlier element as well. An empty list writes nothing and still commits. Duplicate ids within
  // the list collapse to the last one, because each later insert replaces the earlier row.
  @Override
  public Object insertForeshadowings(final List<DndForeshadowing> foreshadowings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter loops over the list and reuses its one compiled statement, rebinding it
          // for each entity.
          __insertionAdapterOfDndForeshadowing.insert(foreshadowings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces all columns of the existing row with the entity's values inside a transaction. The
  // affected-row count from handle is dropped, so updating an id that is not stored finishes
  // normally with no change.
  @Override
  public Object updateForeshadowing(final DndForeshadowing foreshadowing,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and executes the UPDATE built by the update adapter.
          __updateAdapterOfDndForeshadowing.handle(foreshadowing);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one row by id inside a transaction. The statement is taken from the shared pool before
  // the transaction begins. The outer finally gives it back whether the delete commits or throws,
  // so a later call can reuse the compiled statement.
  @Override
  public Object deleteForeshadowing(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForeshadowing.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction opens. The shared statement is already exclusive
        // to this call between acquire and release.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed. The count is ignored, so a
            // missing id and a deleted one look the same to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release must come after endTransaction. Handing the statement back while it could
          // still run would let another caller rebind it.
          __preparedStmtOfDeleteForeshadowing.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every row for storyId in one transaction. Zero matches is not an error, and the method
  // still returns Unit.
  @Override
  public Object deleteForeshadowingsByStory(final String storyId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForeshadowingsByStory.acquire();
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
          __preparedStmtOfDeleteForeshadowingsByStory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks one row recalled and stores how and when it paid off. The arguments are bound in
  // placeholder order, not method-parameter order. For example, markAsRecalled("f1", "the map
  // burns", "camp", 1200) binds payoff to 1, scene to 2, 1200 to 3 and "f1" to 4. The payoff time
  // can only be set through this path or a full update.
  @Override
  public Object markAsRecalled(final String id, final String payoff,
      final String scene, final long time, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRecalled.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, payoff);
        _argIndex = 2;
        _stmt.bindString(_argIndex, scene);
        _argIndex = 3;
        // time is a primitive long, so this path always stores a number in payoffTime, never NULL.
        _stmt.bindLong(_argIndex, time);
        _argIndex = 4;
        // The id goes last because it belongs to the WHERE clause at the end of the statement.
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfMarkAsRecalled.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets status to 'abandoned' for one id. After that, the row drops out of
  // getActiveForeshadowings and getActiveForeshadowingCount, which only match 'planted', while
  // getForeshadowingsByStory and getForeshadowingCount still include it.
  @Override
  public Object markAsAbandoned(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsAbandoned.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfMarkAsAbandoned.release(_stmt);
        }
      }
    }, $completion);
  }

  // Rewrites only urgency, which decides the ordering of the sorted reads. For example, raising a
  // row from 2 to 9 moves it ahead of a row with urgency 5 in getForeshadowingsByStory.
  @Override
  public Object updateUrgency(final String id, final int urgency,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUrgency.acquire();
        int _argIndex = 1;
        // urgency is bound first, to match placeholder 1 in the SET clause. Swapping the order
        // with the id would write the id text into urgency and match no row.
        _stmt.bindLong(_argIndex, urgency);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfUpdateUrgency.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one row by id and yields the entity, or null when no row matches. The query comes
  // from Room's shared pool and is bound before execution, and the cancellation signal lets a
  // cancelled coroutine interrupt the running read. The statement is returned to the pool in the
  // finally block after the cursor closes.
  @Override
  public Object getForeshadowingById(final String id,
      final Continuation<? super DndForeshadowing> $completion) {
    final String _sql = "SELECT * FROM dnd_foreshadowing WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // inTransaction is false, so this read runs on the query dispatcher without opening a
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndForeshadowing>() {
      @Override
      @Nullable
      public DndForeshadowing call() throws Exception {
        // Runs the bound query and returns a cursor positioned before the first row.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before any row is read. This keeps SELECT
          // * working if the table's physical column order differs from the entity's. An absent
          // column throws here instead of yielding a wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlantedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedIn");
          final int _cursorIndexOfPlantedScene = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedScene");
          final int _cursorIndexOfIntendedPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "intendedPayoff");
          final int _cursorIndexOfPossiblePayoffsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "possiblePayoffsJson");
          final int _cursorIndexOfPayoffChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffChapter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfRelatedNPCsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedNPCsJson");
          final int _cursorIndexOfRelatedItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedItemsJson");
          final int _cursorIndexOfActualPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPayoff");
          final int _cursorIndexOfPayoffScene = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffScene");
          final int _cursorIndexOfPayoffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffTime");
          final DndForeshadowing _result;
          // Only the first row is read. When the cursor is empty, moveToFirst is false and the
          // method returns null rather than throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpPlantedIn;
            // Each nullable column is tested with isNull before reading, so SQL NULL becomes a
            // Java null rather than a default value.
            if (_cursor.isNull(_cursorIndexOfPlantedIn)) {
              _tmpPlantedIn = null;
            } else {
              _tmpPlantedIn = _cursor.getString(_cursorIndexOfPlantedIn);
            }
            final String _tmpPlantedScene;
            if (_cursor.isNull(_cursorIndexOfPlantedScene)) {
              _tmpPlantedScene = null;
            } else {
              _tmpPlantedScene = _cursor.getString(_cursorIndexOfPlantedScene);
            }
            final String _tmpIntendedPayoff;
            if (_cursor.isNull(_cursorIndexOfIntendedPayoff)) {
              _tmpIntendedPayoff = null;
            } else {
              _tmpIntendedPayoff = _cursor.getString(_cursorIndexOfIntendedPayoff);
            }
            final String _tmpPossiblePayoffsJson;
            if (_cursor.isNull(_cursorIndexOfPossiblePayoffsJson)) {
              _tmpPossiblePayoffsJson = null;
            } else {
              _tmpPossiblePayoffsJson = _cursor.getString(_cursorIndexOfPossiblePayoffsJson);
            }
            final String _tmpPayoffChapter;
            if (_cursor.isNull(_cursorIndexOfPayoffChapter)) {
              _tmpPayoffChapter = null;
            } else {
              _tmpPayoffChapter = _cursor.getString(_cursorIndexOfPayoffChapter);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpUrgency;
            // urgency is read with getInt and no null test, which matches the insert path always
            // binding a value for it.
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final String _tmpRelatedNPCsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedNPCsJson)) {
              _tmpRelatedNPCsJson = null;
            } else {
              _tmpRelatedNPCsJson = _cursor.getString(_cursorIndexOfRelatedNPCsJson);
            }
            final String _tmpRelatedItemsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedItemsJson)) {
              _tmpRelatedItemsJson = null;
            } else {
              _tmpRelatedItemsJson = _cursor.getString(_cursorIndexOfRelatedItemsJson);
            }
            final String _tmpActualPayoff;
            if (_cursor.isNull(_cursorIndexOfActualPayoff)) {
              _tmpActualPayoff = null;
            } else {
              _tmpActualPayoff = _cursor.getString(_cursorIndexOfActualPayoff);
            }
            final String _tmpPayoffScene;
            if (_cursor.isNull(_cursorIndexOfPayoffScene)) {
              _tmpPayoffScene = null;
            } else {
              _tmpPayoffScene = _cursor.getString(_cursorIndexOfPayoffScene);
            }
            // payoffTime is read into a boxed Long, so a row that was never recalled yields null
            // rather than a number.
            final Long _tmpPayoffTime;
            if (_cursor.isNull(_cursorIndexOfPayoffTime)) {
              _tmpPayoffTime = null;
            } else {
              _tmpPayoffTime = _cursor.getLong(_cursorIndexOfPayoffTime);
            }
            // Constructor arguments follow the same fifteen-field order as the adapters' bind
            // positions. Reordering either side would silently put values into the wrong fields.
            _result = new DndForeshadowing(_tmpId,_tmpStoryId,_tmpDescription,_tmpPlantedIn,_tmpPlantedScene,_tmpIntendedPayoff,_tmpPossiblePayoffsJson,_tmpPayoffChapter,_tmpStatus,_tmpUrgency,_tmpRelatedNPCsJson,_tmpRelatedItemsJson,_tmpActualPayoff,_tmpPayoffScene,_tmpPayoffTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the statement is released, because the cursor was produced
          // from that statement.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of every row for one story, highest urgency first. The flow watches the
  // dnd_foreshadowing table, so any insert, update or delete on that table re-runs the query and
  // emits a fresh list. Writes to other stories also trigger a re-run. Rows with equal urgency
  // come back in no defined order.
  @Override
  public Flow<List<DndForeshadowing>> getForeshadowingsByStory(final String storyId) {
    final String _sql = "SELECT * FROM dnd_foreshadowing WHERE storyId = ? ORDER BY urgency DESC";
    // The statement is bound once here and re-executed for every emission, so it is not released
    // at the end of call as it is in the other reads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // The string array names the tables whose invalidation triggers a re-query. No cancellation
    // signal is passed, and inTransaction is false.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_foreshadowing"}, new Callable<List<DndForeshadowing>>() {
      @Override
      @NonNull
      public List<DndForeshadowing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlantedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedIn");
          final int _cursorIndexOfPlantedScene = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedScene");
          final int _cursorIndexOfIntendedPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "intendedPayoff");
          final int _cursorIndexOfPossiblePayoffsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "possiblePayoffsJson");
          final int _cursorIndexOfPayoffChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffChapter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfRelatedNPCsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedNPCsJson");
          final int _cursorIndexOfRelatedItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedItemsJson");
          final int _cursorIndexOfActualPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPayoff");
          final int _cursorIndexOfPayoffScene = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffScene");
          final int _cursorIndexOfPayoffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffTime");
          // The list is sized from the cursor's row count, so no resizing happens while it fills.
          final List<DndForeshadowing> _result = new ArrayList<DndForeshadowing>(_cursor.getCount());
          // moveToNext starts from the before-first position and visits each row once. An empty
          // cursor yields an empty list, never null.
          while (_cursor.moveToNext()) {
            final DndForeshadowing _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpPlantedIn;
            if (_cursor.isNull(_cursorIndexOfPlantedIn)) {
              _tmpPlantedIn = null;
            } else {
              _tmpPlantedIn = _cursor.getString(_cursorIndexOfPlantedIn);
            }
            final String _tmpPlantedScene;
            if (_cursor.isNull(_cursorIndexOfPlantedScene)) {
              _tmpPlantedScene = null;
            } else {
              _tmpPlantedScene = _cursor.getString(_cursorIndexOfPlantedScene);
            }
            final String _tmpIntendedPayoff;
            if (_cursor.isNull(_cursorIndexOfIntendedPayoff)) {
              _tmpIntendedPayoff = null;
            } else {
              _tmpIntendedPayoff = _cursor.getString(_cursorIndexOfIntendedPayoff);
            }
            final String _tmpPossiblePayoffsJson;
            if (_cursor.isNull(_cursorIndexOfPossiblePayoffsJson)) {
              _tmpPossiblePayoffsJson = null;
            } else {
              _tmpPossiblePayoffsJson = _cursor.getString(_cursorIndexOfPossiblePayoffsJson);
            }
            final String _tmpPayoffChapter;
            if (_cursor.isNull(_cursorIndexOfPayoffChapter)) {
              _tmpPayoffChapter = null;
            } else {
              _tmpPayoffChapter = _cursor.getString(_cursorIndexOfPayoffChapter);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final String _tmpRelatedNPCsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedNPCsJson)) {
              _tmpRelatedNPCsJson = null;
            } else {
              _tmpRelatedNPCsJson = _cursor.getString(_cursorIndexOfRelatedNPCsJson);
            }
            final String _tmpRelatedItemsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedItemsJson)) {
              _tmpRelatedItemsJson = null;
            } else {
              _tmpRelatedItemsJson = _cursor.getString(_cursorIndexOfRelatedItemsJson);
            }
            final String _tmpActualPayoff;
            if (_cursor.isNull(_cursorIndexOfActualPayoff)) {
              _tmpActualPayoff = null;
            } else {
              _tmpActualPayoff = _cursor.getString(_cursorIndexOfActualPayoff);
            }
            final String _tmpPayoffScene;
            if (_cursor.isNull(_cursorIndexOfPayoffScene)) {
              _tmpPayoffScene = null;
            } else {
              _tmpPayoffScene = _cursor.getString(_cursorIndexOfPayoffScene);
            }
            final Long _tmpPayoffTime;
            if (_cursor.isNull(_cursorIndexOfPayoffTime)) {
              _tmpPayoffTime = null;
            } else {
              _tmpPayoffTime = _cursor.getLong(_cursorIndexOfPayoffTime);
            }
            _item = new DndForeshadowing(_tmpId,_tmpStoryId,_tmpDescription,_tmpPlantedIn,_tmpPlantedScene,_tmpIntendedPayoff,_tmpPossiblePayoffsJson,_tmpPayoffChapter,_tmpStatus,_tmpUrgency,_tmpRelatedNPCsJson,_tmpRelatedItemsJson,_tmpActualPayoff,_tmpPayoffScene,_tmpPayoffTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement must survive for later emissions of the
          // flow.
          _cursor.close();
        }
      }

      // The pooled statement is returned only when this callable is garbage-collected, after the
      // flow can no longer re-run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the rows for one story whose status exactly equals the given string, highest urgency
  // first. With SQLite's default comparison the match is case-sensitive, so "Planted" does not
  // match rows stored as "planted". Any status string is accepted, including ones no method here
  // writes.
  @Override
  public Object getForeshadowingsByStatus(final String storyId, final String status,
      final Continuation<? super List<DndForeshadowing>> $completion) {
    final String _sql = "SELECT * FROM dnd_foreshadowing WHERE storyId = ? AND status = ? ORDER BY urgency DESC";
    // Two arguments are reserved because the SQL has two placeholders, storyId first and status
    // second.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, status);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndForeshadowing>>() {
      @Override
      @NonNull
      public List<DndForeshadowing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlantedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedIn");
          final int _cursorIndexOfPlantedScene = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedScene");
          final int _cursorIndexOfIntendedPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "intendedPayoff");
          final int _cursorIndexOfPossiblePayoffsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "possiblePayoffsJson");
          final int _cursorIndexOfPayoffChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffChapter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfRelatedNPCsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedNPCsJson");
          final int _cursorIndexOfRelatedItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedItemsJson");
          final int _cursorIndexOfActualPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPayoff");
          final int _cursorIndexOfPayoffScene = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffScene");
          final int _cursorIndexOfPayoffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffTime");
          final List<DndForeshadowing> _result = new ArrayList<DndForeshadowing>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndForeshadowing _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpPlantedIn;
            if (_cursor.isNull(_cursorIndexOfPlantedIn)) {
              _tmpPlantedIn = null;
            } else {
              _tmpPlantedIn = _cursor.getString(_cursorIndexOfPlantedIn);
            }
            final String _tmpPlantedScene;
            if (_cursor.isNull(_cursorIndexOfPlantedScene)) {
              _tmpPlantedScene = null;
            } else {
              _tmpPlantedScene = _cursor.getString(_cursorIndexOfPlantedScene);
            }
            final String _tmpIntendedPayoff;
            if (_cursor.isNull(_cursorIndexOfIntendedPayoff)) {
              _tmpIntendedPayoff = null;
            } else {
              _tmpIntendedPayoff = _cursor.getString(_cursorIndexOfIntendedPayoff);
            }
            final String _tmpPossiblePayoffsJson;
            if (_cursor.isNull(_cursorIndexOfPossiblePayoffsJson)) {
              _tmpPossiblePayoffsJson = null;
            } else {
              _tmpPossiblePayoffsJson = _cursor.getString(_cursorIndexOfPossiblePayoffsJson);
            }
            final String _tmpPayoffChapter;
            if (_cursor.isNull(_cursorIndexOfPayoffChapter)) {
              _tmpPayoffChapter = null;
            } else {
              _tmpPayoffChapter = _cursor.getString(_cursorIndexOfPayoffChapter);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final String _tmpRelatedNPCsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedNPCsJson)) {
              _tmpRelatedNPCsJson = null;
            } else {
              _tmpRelatedNPCsJson = _cursor.getString(_cursorIndexOfRelatedNPCsJson);
            }
            final String _tmpRelatedItemsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedItemsJson)) {
              _tmpRelatedItemsJson = null;
            } else {
              _tmpRelatedItemsJson = _cursor.getString(_cursorIndexOfRelatedItemsJson);
            }
            final String _tmpActualPayoff;
            if (_cursor.isNull(_cursorIndexOfActualPayoff)) {
              _tmpActualPayoff = null;
            } else {
              _tmpActualPayoff = _cursor.getString(_cursorIndexOfActualPayoff);
            }
            final String _tmpPayoffScene;
            if (_cursor.isNull(_cursorIndexOfPayoffScene)) {
              _tmpPayoffScene = null;
            } else {
              _tmpPayoffScene = _cursor.getString(_cursorIndexOfPayoffScene);
            }
            final Long _tmpPayoffTime;
            if (_cursor.isNull(_cursorIndexOfPayoffTime)) {
              _tmpPayoffTime = null;
            } else {
              _tmpPayoffTime = _cursor.getLong(_cursorIndexOfPayoffTime);
            }
            _item = new DndForeshadowing(_tmpId,_tmpStoryId,_tmpDescription,_tmpPlantedIn,_tmpPlantedScene,_tmpIntendedPayoff,_tmpPossiblePayoffsJson,_tmpPayoffChapter,_tmpStatus,_tmpUrgency,_tmpRelatedNPCsJson,_tmpRelatedItemsJson,_tmpActualPayoff,_tmpPayoffScene,_tmpPayoffTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released back to the pool here, unlike the Flow query, since this
          // read runs once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns at most limit rows with status 'planted' for a story, highest urgency first. For
  // example, limit 3 over five planted rows with urgencies 8, 2, 7, 5, 1 yields the rows with 8, 7
  // and 5. A limit of 0 gives an empty list. A negative limit places no upper bound in SQLite, so
  // every planted row is returned.
  @Override
  public Object getActiveForeshadowings(final String storyId, final int limit,
      final Continuation<? super List<DndForeshadowing>> $completion) {
    final String _sql = "SELECT * FROM dnd_foreshadowing WHERE storyId = ? AND status = 'planted' ORDER BY urgency DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The int limit is widened to a long, because LIMIT takes its value from a bound integer.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndForeshadowing>>() {
      @Override
      @NonNull
      public List<DndForeshadowing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlantedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedIn");
          final int _cursorIndexOfPlantedScene = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedScene");
          final int _cursorIndexOfIntendedPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "intendedPayoff");
          final int _cursorIndexOfPossiblePayoffsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "possiblePayoffsJson");
          final int _cursorIndexOfPayoffChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffChapter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfRelatedNPCsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedNPCsJson");
          final int _cursorIndexOfRelatedItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedItemsJson");
          final int _cursorIndexOfActualPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPayoff");
          final int _cursorIndexOfPayoffScene = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffScene");
          final int _cursorIndexOfPayoffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffTime");
          final List<DndForeshadowing> _result = new ArrayList<DndForeshadowing>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndForeshadowing _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpPlantedIn;
            if (_cursor.isNull(_cursorIndexOfPlantedIn)) {
              _tmpPlantedIn = null;
            } else {
              _tmpPlantedIn = _cursor.getString(_cursorIndexOfPlantedIn);
            }
            final String _tmpPlantedScene;
            if (_cursor.isNull(_cursorIndexOfPlantedScene)) {
              _tmpPlantedScene = null;
            } else {
              _tmpPlantedScene = _cursor.getString(_cursorIndexOfPlantedScene);
            }
            final String _tmpIntendedPayoff;
            if (_cursor.isNull(_cursorIndexOfIntendedPayoff)) {
              _tmpIntendedPayoff = null;
            } else {
              _tmpIntendedPayoff = _cursor.getString(_cursorIndexOfIntendedPayoff);
            }
            final String _tmpPossiblePayoffsJson;
            if (_cursor.isNull(_cursorIndexOfPossiblePayoffsJson)) {
              _tmpPossiblePayoffsJson = null;
            } else {
              _tmpPossiblePayoffsJson = _cursor.getString(_cursorIndexOfPossiblePayoffsJson);
            }
            final String _tmpPayoffChapter;
            if (_cursor.isNull(_cursorIndexOfPayoffChapter)) {
              _tmpPayoffChapter = null;
            } else {
              _tmpPayoffChapter = _cursor.getString(_cursorIndexOfPayoffChapter);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final String _tmpRelatedNPCsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedNPCsJson)) {
              _tmpRelatedNPCsJson = null;
            } else {
              _tmpRelatedNPCsJson = _cursor.getString(_cursorIndexOfRelatedNPCsJson);
            }
            final String _tmpRelatedItemsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedItemsJson)) {
              _tmpRelatedItemsJson = null;
            } else {
              _tmpRelatedItemsJson = _cursor.getString(_cursorIndexOfRelatedItemsJson);
            }
            final String _tmpActualPayoff;
            if (_cursor.isNull(_cursorIndexOfActualPayoff)) {
              _tmpActualPayoff = null;
            } else {
              _tmpActualPayoff = _cursor.getString(_cursorIndexOfActualPayoff);
            }
            final String _tmpPayoffScene;
            if (_cursor.isNull(_cursorIndexOfPayoffScene)) {
              _tmpPayoffScene = null;
            } else {
              _tmpPayoffScene = _cursor.getString(_cursorIndexOfPayoffScene);
            }
            final Long _tmpPayoffTime;
            if (_cursor.isNull(_cursorIndexOfPayoffTime)) {
              _tmpPayoffTime = null;
            } else {
              _tmpPayoffTime = _cursor.getLong(_cursorIndexOfPayoffTime);
            }
            _item = new DndForeshadowing(_tmpId,_tmpStoryId,_tmpDescription,_tmpPlantedIn,_tmpPlantedScene,_tmpIntendedPayoff,_tmpPossiblePayoffsJson,_tmpPayoffChapter,_tmpStatus,_tmpUrgency,_tmpRelatedNPCsJson,_tmpRelatedItemsJson,_tmpActualPayoff,_tmpPayoffScene,_tmpPayoffTime);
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
  public Object searchForeshadowings(final String storyId, final String keyword,
      final Continuation<? super List<DndForeshadowing>> $completion) {
    // Matches rows whose description contains keyword as a substring, by concatenating % around
    // the bound value inside SQL. SQLite's LIKE ignores ASCII letter case by default. Any % or _
    // inside keyword keeps its wildcard meaning, and no ORDER BY is given, so result order is not
    // defined.
    final String _sql = "SELECT * FROM dnd_foreshadowing WHERE storyId = ? AND description LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    // The keyword is bound as a parameter, and the wildcards are added by the SQL concatenation
    // rather than in Java.
    _statement.bindString(_argIndex, keyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndForeshadowing>>() {
      @Override
      @NonNull
      public List<DndForeshadowing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlantedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedIn");
          final int _cursorIndexOfPlantedScene = CursorUtil.getColumnIndexOrThrow(_cursor, "plantedScene");
          final int _cursorIndexOfIntendedPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "intendedPayoff");
          final int _cursorIndexOfPossiblePayoffsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "possiblePayoffsJson");
          final int _cursorIndexOfPayoffChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffChapter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfRelatedNPCsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedNPCsJson");
          final int _cursorIndexOfRelatedItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedItemsJson");
          final int _cursorIndexOfActualPayoff = CursorUtil.getColumnIndexOrThrow(_cursor, "actualPayoff");
          final int _cursorIndexOfPayoffScene = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffScene");
          final int _cursorIndexOfPayoffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "payoffTime");
          final List<DndForeshadowing> _result = new ArrayList<DndForeshadowing>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndForeshadowing _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpPlantedIn;
            if (_cursor.isNull(_cursorIndexOfPlantedIn)) {
              _tmpPlantedIn = null;
            } else {
              _tmpPlantedIn = _cursor.getString(_cursorIndexOfPlantedIn);
            }
            final String _tmpPlantedScene;
            if (_cursor.isNull(_cursorIndexOfPlantedScene)) {
              _tmpPlantedScene = null;
            } else {
              _tmpPlantedScene = _cursor.getString(_cursorIndexOfPlantedScene);
            }
            final String _tmpIntendedPayoff;
            if (_cursor.isNull(_cursorIndexOfIntendedPayoff)) {
              _tmpIntendedPayoff = null;
            } else {
              _tmpIntendedPayoff = _cursor.getString(_cursorIndexOfIntendedPayoff);
            }
            final String _tmpPossiblePayoffsJson;
            if (_cursor.isNull(_cursorIndexOfPossiblePayoffsJson)) {
              _tmpPossiblePayoffsJson = null;
            } else {
              _tmpPossiblePayoffsJson = _cursor.getString(_cursorIndexOfPossiblePayoffsJson);
            }
            final String _tmpPayoffChapter;
            if (_cursor.isNull(_cursorIndexOfPayoffChapter)) {
              _tmpPayoffChapter = null;
            } else {
              _tmpPayoffChapter = _cursor.getString(_cursorIndexOfPayoffChapter);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final String _tmpRelatedNPCsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedNPCsJson)) {
              _tmpRelatedNPCsJson = null;
            } else {
              _tmpRelatedNPCsJson = _cursor.getString(_cursorIndexOfRelatedNPCsJson);
            }
            final String _tmpRelatedItemsJson;
            if (_cursor.isNull(_cursorIndexOfRelatedItemsJson)) {
              _tmpRelatedItemsJson = null;
            } else {
              _tmpRelatedItemsJson = _cursor.getString(_cursorIndexOfRelatedItemsJson);
            }
            final String _tmpActualPayoff;
            if (_cursor.isNull(_cursorIndexOfActualPayoff)) {
              _tmpActualPayoff = null;
            } else {
              _tmpActualPayoff = _cursor.getString(_cursorIndexOfActualPayoff);
            }
            final String _tmpPayoffScene;
            if (_cursor.isNull(_cursorIndexOfPayoffScene)) {
              _tmpPayoffScene = null;
            } else {
              _tmpPayoffScene = _cursor.getString(_cursorIndexOfPayoffScene);
            }
            final Long _tmpPayoffTime;
            if (_cursor.isNull(_cursorIndexOfPayoffTime)) {
              _tmpPayoffTime = null;
            } else {
              _tmpPayoffTime = _cursor.getLong(_cursorIndexOfPayoffTime);
            }
            _item = new DndForeshadowing(_tmpId,_tmpStoryId,_tmpDescription,_tmpPlantedIn,_tmpPlantedScene,_tmpIntendedPayoff,_tmpPossiblePayoffsJson,_tmpPayoffChapter,_tmpStatus,_tmpUrgency,_tmpRelatedNPCsJson,_tmpRelatedItemsJson,_tmpActualPayoff,_tmpPayoffScene,_tmpPayoffTime);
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

  // Counts every row for a story regardless of status, including recalled and abandoned ones.
  @Override
  public Object getForeshadowingCount(final String storyId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // COUNT(*) always produces one row, so moveToFirst succeeds and column 0 holds the count.
        // A story with no rows gives 0, not an empty cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback used only if the cursor came back empty, so callers always receive a
            // number.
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

  // Counts only rows whose status is exactly 'planted'. This is the same filter
  // getActiveForeshadowings uses, so this count is the size that query would return with no limit.
  @Override
  public Object getActiveForeshadowingCount(final String storyId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = ? AND status = 'planted'";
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

  // Counts rows set to 'recalled', whether through markAsRecalled or a full update or insert
  // carrying that status.
  @Override
  public Object getRecalledForeshadowingCount(final String storyId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = ? AND status = 'recalled'";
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

  // Returns an empty list because every column maps directly to a String, int or Long, so Room
  // needs no type converters for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
