/*
 * Stores and reads Doll records in the SQLite table dolls through Room. Writes go through three
 * entity adapters and two shared statements. The adapters handle a full insert-or-replace, a
 * delete by id and a full update by id. The shared statements change only the intimacy columns or
 * only the emotion columns, and every write is a suspending call that runs in its own transaction.
 * Reads come either as Flow queries, which run again whenever the dolls table changes, or as
 * suspending one-shot queries that run once. Each read rebuilds Doll objects column by column,
 * turning SQL NULL into null for the optional fields and 0/1 integers into booleans, and every
 * statement or query object that is acquired is released after one run or when a Flow's callable
 * is finalized.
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

import com.galderen.ai.data.local.entity.Doll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Silences unchecked and deprecation warnings for the Room calls below; it has no effect at run
 * time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DollDao_Impl implements DollDao {
  // Database that every adapter, statement and query below runs against. It also supplies the
  // transactions used by the writes and the table change tracking that makes the Flow queries emit
  // again.
  private final RoomDatabase __db;

  // Writes a whole Doll with INSERT OR REPLACE, binding all 35 columns from the entity's getters.
  private final EntityInsertionAdapter<Doll> __insertionAdapterOfDoll;

  // Deletes by id only; no other field of the passed Doll is read.
  private final EntityDeletionOrUpdateAdapter<Doll> __deletionAdapterOfDoll;

  // Rewrites all 35 columns of the row whose id equals the Doll's id, using 36 placeholders in
  // total.
  private final EntityDeletionOrUpdateAdapter<Doll> __updateAdapterOfDoll;

  // Reusable statement that changes only the three intimacy columns of one row and leaves the
  // other columns as they are.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIntimacy;

  // Reusable statement that changes only the emotion text and its update time for one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateEmotion;

  // Only builds the adapter and statement objects. Room asks each one for its SQL through
  // createQuery when it first needs to compile it, so constructing this class runs no SQL.
  public DollDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDoll = new EntityInsertionAdapter<Doll>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the placeholder numbers used in bind: placeholder 1 is id
        // and placeholder 35 is lastBirthdayYear. With OR REPLACE, a conflict on a unique key
        // removes the old row and writes this one in its place, so insertDoll also acts as an
        // upsert.
        return "INSERT OR REPLACE INTO `dolls` (`id`,`name`,`age`,`gender`,`personality`,`background`,`likes`,`dislikes`,`bubbleColor`,`voice`,`voiceName`,`model3D`,`avatar`,`otherInfo`,`createdAt`,`updatedAt`,`emotion`,`emotionLastUpdateTime`,`intimacy`,`intimacyLastUpdateDate`,`intimacyTodayEarned`,`model3DType`,`vrmFilePath`,`vrmFileSize`,`vrmUploadTime`,`avatarSourcePath`,`vrmSourcePath`,`autoVoiceEnabled`,`chatModel`,`modelSelectMode`,`isDeepThinkingEnabled`,`positioning`,`nickname`,`birthday`,`lastBirthdayYear`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final Doll entity) {
        // Placeholder indexes are 1-based and must follow the column list in createQuery.
        // Inserting a column in the middle means renumbering every later bind here and in the
        // update adapter.
        statement.bindString(1, entity.getId());
        // Columns bound with a plain bindString have no null branch, unlike the eight optional
        // columns below: voiceName, the three VRM values, the two source paths, positioning and
        // nickname.
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getAge());
        statement.bindString(4, entity.getGender());
        statement.bindString(5, entity.getPersonality());
        statement.bindString(6, entity.getBackground());
        statement.bindString(7, entity.getLikes());
        statement.bindString(8, entity.getDislikes());
        statement.bindString(9, entity.getBubbleColor());
        statement.bindString(10, entity.getVoice());
        // voiceName may be absent, so SQL NULL is bound explicitly in that case. The read methods
        // turn NULL back into null.
        if (entity.getVoiceName() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getVoiceName());
        }
        statement.bindString(12, entity.getModel3D());
        statement.bindString(13, entity.getAvatar());
        statement.bindString(14, entity.getOtherInfo());
        // Both timestamps are stored as 64-bit integers exactly as the getters return them; no
        // unit conversion happens here.
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
        statement.bindString(17, entity.getEmotion());
        statement.bindLong(18, entity.getEmotionLastUpdateTime());
        // The int intimacy value is widened to long for bindLong and read back with getInt, so it
        // round-trips unchanged.
        statement.bindLong(19, entity.getIntimacy());
        statement.bindString(20, entity.getIntimacyLastUpdateDate());
        statement.bindLong(21, entity.getIntimacyTodayEarned());
        statement.bindString(22, entity.getModel3DType());
        if (entity.getVrmFilePath() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getVrmFilePath());
        }
        // vrmFileSize and vrmUploadTime are boxed Long values. A null becomes SQL NULL, and any
        // other value is unboxed for bindLong, so 0 and null stay distinct.
        if (entity.getVrmFileSize() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getVrmFileSize());
        }
        if (entity.getVrmUploadTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getVrmUploadTime());
        }
        if (entity.getAvatarSourcePath() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getAvatarSourcePath());
        }
        if (entity.getVrmSourcePath() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getVrmSourcePath());
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // non-zero value as true.
        final int _tmp = entity.getAutoVoiceEnabled() ? 1 : 0;
        statement.bindLong(28, _tmp);
        statement.bindString(29, entity.getChatModel());
        statement.bindString(30, entity.getModelSelectMode());
        // The deep-thinking flag uses the same 1/0 encoding and is stored at placeholder 31.
        final int _tmp_1 = entity.isDeepThinkingEnabled() ? 1 : 0;
        statement.bindLong(31, _tmp_1);
        if (entity.getPositioning() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getPositioning());
        }
        if (entity.getNickname() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getNickname());
        }
        // birthday is bound as text with no format check. Placeholders 34 and 35 end the list,
        // matching the 35 question marks in the query.
        statement.bindString(34, entity.getBirthday());
        statement.bindLong(35, entity.getLastBirthdayYear());
      }
    };
    // Delete adapter: handle binds the Doll's key and runs this statement.
    this.__deletionAdapterOfDoll = new EntityDeletionOrUpdateAdapter<Doll>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id identifies the row. If no row has this id, the statement affects nothing and
        // raises no error.
        return "DELETE FROM `dolls` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final Doll entity) {
        // Only this placeholder is filled, so a Doll that carries just the right id is enough to
        // delete the stored row.
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfDoll = new EntityDeletionOrUpdateAdapter<Doll>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation undo this statement and throw. The SET list
        // mirrors the insert column order, and the extra 36th placeholder holds the id used in
        // WHERE.
        return "UPDATE OR ABORT `dolls` SET `id` = ?,`name` = ?,`age` = ?,`gender` = ?,`personality` = ?,`background` = ?,`likes` = ?,`dislikes` = ?,`bubbleColor` = ?,`voice` = ?,`voiceName` = ?,`model3D` = ?,`avatar` = ?,`otherInfo` = ?,`createdAt` = ?,`updatedAt` = ?,`emotion` = ?,`emotionLastUpdateTime` = ?,`intimacy` = ?,`intimacyLastUpdateDate` = ?,`intimacyTodayEarned` = ?,`model3DType` = ?,`vrmFilePath` = ?,`vrmFileSize` = ?,`vrmUploadTime` = ?,`avatarSourcePath` = ?,`vrmSourcePath` = ?,`autoVoiceEnabled` = ?,`chatModel` = ?,`modelSelectMode` = ?,`isDeepThinkingEnabled` = ?,`positioning` = ?,`nickname` = ?,`birthday` = ?,`lastBirthdayYear` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final Doll entity) {
        // Placeholders 1 to 35 are bound exactly as in the insert adapter. A change to the columns
        // must be made in both bind methods and in the read mappings.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getAge());
        statement.bindString(4, entity.getGender());
        statement.bindString(5, entity.getPersonality());
        statement.bindString(6, entity.getBackground());
        statement.bindString(7, entity.getLikes());
        statement.bindString(8, entity.getDislikes());
        statement.bindString(9, entity.getBubbleColor());
        statement.bindString(10, entity.getVoice());
        if (entity.getVoiceName() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getVoiceName());
        }
        statement.bindString(12, entity.getModel3D());
        statement.bindString(13, entity.getAvatar());
        statement.bindString(14, entity.getOtherInfo());
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
        statement.bindString(17, entity.getEmotion());
        statement.bindLong(18, entity.getEmotionLastUpdateTime());
        statement.bindLong(19, entity.getIntimacy());
        statement.bindString(20, entity.getIntimacyLastUpdateDate());
        statement.bindLong(21, entity.getIntimacyTodayEarned());
        statement.bindString(22, entity.getModel3DType());
        if (entity.getVrmFilePath() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getVrmFilePath());
        }
        if (entity.getVrmFileSize() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getVrmFileSize());
        }
        if (entity.getVrmUploadTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getVrmUploadTime());
        }
        if (entity.getAvatarSourcePath() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getAvatarSourcePath());
        }
        if (entity.getVrmSourcePath() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getVrmSourcePath());
        }
        final int _tmp = entity.getAutoVoiceEnabled() ? 1 : 0;
        statement.bindLong(28, _tmp);
        statement.bindString(29, entity.getChatModel());
        statement.bindString(30, entity.getModelSelectMode());
        final int _tmp_1 = entity.isDeepThinkingEnabled() ? 1 : 0;
        statement.bindLong(31, _tmp_1);
        if (entity.getPositioning() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getPositioning());
        }
        if (entity.getNickname() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getNickname());
        }
        statement.bindString(34, entity.getBirthday());
        statement.bindLong(35, entity.getLastBirthdayYear());
        // The WHERE key is the same id that is also written to placeholder 1, so the row keeps its
        // id. For example, a Doll with an id that is not stored updates zero rows and raises no
        // error.
        statement.bindString(36, entity.getId());
      }
    };
    // Shared statement for updateIntimacy. SharedSQLiteStatement keeps one compiled copy and hands
    // it out through acquire and release.
    this.__preparedStmtOfUpdateIntimacy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder order is intimacy, last update date, today's earned amount, then id;
        // updateIntimacy binds them in exactly that order.
        final String _query = "UPDATE dolls SET intimacy = ?, intimacyLastUpdateDate = ?, intimacyTodayEarned = ? WHERE id = ?";
        return _query;
      }
    };
    // Shared statement for updateEmotion, compiled on first use and reused afterwards.
    this.__preparedStmtOfUpdateEmotion = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder order is emotion, update time, then id.
        final String _query = "UPDATE dolls SET emotion = ?, emotionLastUpdateTime = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the insert commits. Passing true to CoroutinesRoom.execute runs the callable on
  // Room's transaction executor rather than on the caller's thread.
  @Override
  public Object insertDoll(final Doll doll, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the insert all-or-nothing. If insert throws,
        // setTransactionSuccessful is never reached and endTransaction in the finally block rolls
        // the write back.
        __db.beginTransaction();
        try {
          // insert acquires the adapter's statement, binds the Doll, runs it and releases it.
          // Because of OR REPLACE, an existing row with the same key is replaced rather than
          // rejected.
          __insertionAdapterOfDoll.insert(doll);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin void result that resumes the waiting coroutine.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the delete commits; the Doll is used only for its id.
  @Override
  public Object deleteDoll(final Doll doll, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, but the count is dropped here, so callers
          // cannot tell a missing row from a deleted one.
          __deletionAdapterOfDoll.handle(doll);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always ends the transaction, committing only if the delete finished without throwing.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the full-row update commits. Every column is overwritten with the Doll's
  // current values, so stale fields in the passed object replace newer stored ones.
  @Override
  public Object updateDoll(final Doll doll, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Rows are matched by id; an unknown id leaves the table unchanged and still returns
          // normally.
          __updateAdapterOfDoll.handle(doll);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Partial update for one doll that writes the new intimacy total, the date of that change and
  // the amount earned that day without loading or rewriting other columns. The values are stored
  // as given, with no range or date checks.
  @Override
  public Object updateIntimacy(final String dollId, final int intimacy,
      final String lastUpdateDate, final int todayEarned,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, or a new one if another caller is
        // holding it. It is paired with release in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIntimacy.acquire();
        // Arguments are bound before the transaction begins. lastUpdateDate and dollId go through
        // bindString with no null branch.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, intimacy);
        _argIndex = 2;
        _stmt.bindString(_argIndex, lastUpdateDate);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, todayEarned);
        _argIndex = 4;
        _stmt.bindString(_argIndex, dollId);
        // The outer try makes sure release runs even when beginTransaction or the update throws,
        // so the shared statement is never left held.
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded. For example, calling this with a dollId that
            // has no row changes nothing and still completes normally.
            _stmt.executeUpdateDelete();
            // Marks the transaction for commit only after the update succeeded; an exception skips
            // this, and endTransaction then rolls back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // Ending the transaction commits the change, and Room then tells the Flow queries on
            // dolls to run again.
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared slot so the next updateIntimacy call can reuse it.
          __preparedStmtOfUpdateIntimacy.release(_stmt);
        }
      }
    }, $completion);
  }

  // Partial update that sets one doll's emotion text and the time it changed, leaving intimacy and
  // every other column untouched.
  @Override
  public Object updateEmotion(final String dollId, final String emotion, final long lastUpdateTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Uses the same acquire, bind, transaction and release pattern as updateIntimacy, with
        // three arguments instead of four.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEmotion.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, emotion);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lastUpdateTime);
        _argIndex = 3;
        _stmt.bindString(_argIndex, dollId);
        try {
          // Running the write inside a transaction lets Room notify the Flow queries watching
          // dolls once the transaction ends.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally for the same reason as in updateIntimacy: a failed
          // update must not keep the shared statement held.
          __preparedStmtOfUpdateEmotion.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full list, newest updatedAt first, and emits a fresh list each
  // time the dolls table is changed through this database.
  @Override
  public Flow<List<Doll>> getAllDolls() {
    // Each column has an explicit alias, so the cursor position of every column is known in
    // advance: position 0 is id, 10 is voiceName and 34 is lastBirthdayYear. This lets the mapping
    // below read by fixed index instead of looking up names.
    final String _sql = "SELECT `dolls`.`id` AS `id`, `dolls`.`name` AS `name`, `dolls`.`age` AS `age`, `dolls`.`gender` AS `gender`, `dolls`.`personality` AS `personality`, `dolls`.`background` AS `background`, `dolls`.`likes` AS `likes`, `dolls`.`dislikes` AS `dislikes`, `dolls`.`bubbleColor` AS `bubbleColor`, `dolls`.`voice` AS `voice`, `dolls`.`voiceName` AS `voiceName`, `dolls`.`model3D` AS `model3D`, `dolls`.`avatar` AS `avatar`, `dolls`.`otherInfo` AS `otherInfo`, `dolls`.`createdAt` AS `createdAt`, `dolls`.`updatedAt` AS `updatedAt`, `dolls`.`emotion` AS `emotion`, `dolls`.`emotionLastUpdateTime` AS `emotionLastUpdateTime`, `dolls`.`intimacy` AS `intimacy`, `dolls`.`intimacyLastUpdateDate` AS `intimacyLastUpdateDate`, `dolls`.`intimacyTodayEarned` AS `intimacyTodayEarned`, `dolls`.`model3DType` AS `model3DType`, `dolls`.`vrmFilePath` AS `vrmFilePath`, `dolls`.`vrmFileSize` AS `vrmFileSize`, `dolls`.`vrmUploadTime` AS `vrmUploadTime`, `dolls`.`avatarSourcePath` AS `avatarSourcePath`, `dolls`.`vrmSourcePath` AS `vrmSourcePath`, `dolls`.`autoVoiceEnabled` AS `autoVoiceEnabled`, `dolls`.`chatModel` AS `chatModel`, `dolls`.`modelSelectMode` AS `modelSelectMode`, `dolls`.`isDeepThinkingEnabled` AS `isDeepThinkingEnabled`, `dolls`.`positioning` AS `positioning`, `dolls`.`nickname` AS `nickname`, `dolls`.`birthday` AS `birthday`, `dolls`.`lastBirthdayYear` AS `lastBirthdayYear` FROM dolls ORDER BY updatedAt DESC";
    // The query takes no arguments. The same object serves every re-run of the Flow, so it is
    // released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query is not wrapped in a transaction. The table array lists what causes a
    // re-query: any write to dolls.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dolls"}, new Callable<List<Doll>>() {
      @Override
      @NonNull
      public List<Doll> call() throws Exception {
        // Each emission runs a fresh query. The cursor is not copied, and no cancellation signal
        // is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The row count sizes the list up front. An empty table yields an empty list, never
          // null.
          final List<Doll> _result = new ArrayList<Doll>(_cursor.getCount());
          // Walks every row once; moveToNext returns false after the last row, or straight away
          // when there are none.
          while (_cursor.moveToNext()) {
            final Doll _item;
            final String _tmpId;
            _tmpId = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final String _tmpAge;
            _tmpAge = _cursor.getString(2);
            final String _tmpGender;
            _tmpGender = _cursor.getString(3);
            final String _tmpPersonality;
            _tmpPersonality = _cursor.getString(4);
            final String _tmpBackground;
            _tmpBackground = _cursor.getString(5);
            final String _tmpLikes;
            _tmpLikes = _cursor.getString(6);
            final String _tmpDislikes;
            _tmpDislikes = _cursor.getString(7);
            final String _tmpBubbleColor;
            _tmpBubbleColor = _cursor.getString(8);
            final String _tmpVoice;
            _tmpVoice = _cursor.getString(9);
            final String _tmpVoiceName;
            // Optional columns are checked with isNull first so that a stored NULL comes back as
            // null instead of a value read from an empty cell.
            if (_cursor.isNull(10)) {
              _tmpVoiceName = null;
            } else {
              _tmpVoiceName = _cursor.getString(10);
            }
            final String _tmpModel3D;
            _tmpModel3D = _cursor.getString(11);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(12);
            final String _tmpOtherInfo;
            _tmpOtherInfo = _cursor.getString(13);
            final long _tmpCreatedAt;
            // Timestamps are read back as the same 64-bit values the writers bound.
            _tmpCreatedAt = _cursor.getLong(14);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(15);
            final String _tmpEmotion;
            _tmpEmotion = _cursor.getString(16);
            final long _tmpEmotionLastUpdateTime;
            _tmpEmotionLastUpdateTime = _cursor.getLong(17);
            final int _tmpIntimacy;
            _tmpIntimacy = _cursor.getInt(18);
            final String _tmpIntimacyLastUpdateDate;
            _tmpIntimacyLastUpdateDate = _cursor.getString(19);
            final int _tmpIntimacyTodayEarned;
            _tmpIntimacyTodayEarned = _cursor.getInt(20);
            final String _tmpModel3DType;
            _tmpModel3DType = _cursor.getString(21);
            final String _tmpVrmFilePath;
            if (_cursor.isNull(22)) {
              _tmpVrmFilePath = null;
            } else {
              _tmpVrmFilePath = _cursor.getString(22);
            }
            final Long _tmpVrmFileSize;
            // getLong cannot return null, so without this check a missing size would come back as
            // a number. The boxed Long keeps absent distinct from 0.
            if (_cursor.isNull(23)) {
              _tmpVrmFileSize = null;
            } else {
              _tmpVrmFileSize = _cursor.getLong(23);
            }
            final Long _tmpVrmUploadTime;
            if (_cursor.isNull(24)) {
              _tmpVrmUploadTime = null;
            } else {
              _tmpVrmUploadTime = _cursor.getLong(24);
            }
            final String _tmpAvatarSourcePath;
            if (_cursor.isNull(25)) {
              _tmpAvatarSourcePath = null;
            } else {
              _tmpAvatarSourcePath = _cursor.getString(25);
            }
            final String _tmpVrmSourcePath;
            if (_cursor.isNull(26)) {
              _tmpVrmSourcePath = null;
            } else {
              _tmpVrmSourcePath = _cursor.getString(26);
            }
            final boolean _tmpAutoVoiceEnabled;
            // Reads the stored integer and maps 0 to false and anything else to true; a stored 1,
            // or even 5, gives true.
            final int _tmp;
            _tmp = _cursor.getInt(27);
            _tmpAutoVoiceEnabled = _tmp != 0;
            final String _tmpChatModel;
            _tmpChatModel = _cursor.getString(28);
            final String _tmpModelSelectMode;
            _tmpModelSelectMode = _cursor.getString(29);
            final boolean _tmpIsDeepThinkingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(30);
            _tmpIsDeepThinkingEnabled = _tmp_1 != 0;
            final String _tmpPositioning;
            if (_cursor.isNull(31)) {
              _tmpPositioning = null;
            } else {
              _tmpPositioning = _cursor.getString(31);
            }
            final String _tmpNickname;
            if (_cursor.isNull(32)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(32);
            }
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(33);
            final int _tmpLastBirthdayYear;
            _tmpLastBirthdayYear = _cursor.getInt(34);
            // All 35 values are passed by position, so their order must match the Doll constructor
            // exactly. Swapping two fields of the same type would not be caught.
            _item = new Doll(_tmpId,_tmpName,_tmpAge,_tmpGender,_tmpPersonality,_tmpBackground,_tmpLikes,_tmpDislikes,_tmpBubbleColor,_tmpVoice,_tmpVoiceName,_tmpModel3D,_tmpAvatar,_tmpOtherInfo,_tmpCreatedAt,_tmpUpdatedAt,_tmpEmotion,_tmpEmotionLastUpdateTime,_tmpIntimacy,_tmpIntimacyLastUpdateDate,_tmpIntimacyTodayEarned,_tmpModel3DType,_tmpVrmFilePath,_tmpVrmFileSize,_tmpVrmUploadTime,_tmpAvatarSourcePath,_tmpVrmSourcePath,_tmpAutoVoiceEnabled,_tmpChatModel,_tmpModelSelectMode,_tmpIsDeepThinkingEnabled,_tmpPositioning,_tmpNickname,_tmpBirthday,_tmpLastBirthdayYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on every path, including when mapping a row throws.
          _cursor.close();
        }
      }

      // Releases the shared query object back to Room's pool only when the garbage collector
      // finalizes this callable. Until then the bound query stays reserved for re-runs.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow that emits the doll with this id, or null when no row matches. It emits again
  // whenever the dolls table changes, even if this particular row did not.
  @Override
  public Flow<Doll> getDollById(final String id) {
    // SELECT * leaves the column order to the table definition, so the columns are located by name
    // below instead of by fixed position.
    final String _sql = "SELECT * FROM dolls WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // id is bound once here and stays bound for every re-run of the Flow.
    _statement.bindString(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dolls"}, new Callable<Doll>() {
      @Override
      @Nullable
      public Doll call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if a column is missing from the result. A table that
          // lacks any of these 35 columns therefore fails on the first emission instead of reading
          // the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPersonality = CursorUtil.getColumnIndexOrThrow(_cursor, "personality");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfDislikes = CursorUtil.getColumnIndexOrThrow(_cursor, "dislikes");
          final int _cursorIndexOfBubbleColor = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleColor");
          final int _cursorIndexOfVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "voice");
          final int _cursorIndexOfVoiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceName");
          final int _cursorIndexOfModel3D = CursorUtil.getColumnIndexOrThrow(_cursor, "model3D");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfOtherInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "otherInfo");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfEmotion = CursorUtil.getColumnIndexOrThrow(_cursor, "emotion");
          final int _cursorIndexOfEmotionLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "emotionLastUpdateTime");
          final int _cursorIndexOfIntimacy = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacy");
          final int _cursorIndexOfIntimacyLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacyLastUpdateDate");
          final int _cursorIndexOfIntimacyTodayEarned = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacyTodayEarned");
          final int _cursorIndexOfModel3DType = CursorUtil.getColumnIndexOrThrow(_cursor, "model3DType");
          final int _cursorIndexOfVrmFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmFilePath");
          final int _cursorIndexOfVrmFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmFileSize");
          final int _cursorIndexOfVrmUploadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmUploadTime");
          final int _cursorIndexOfAvatarSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSourcePath");
          final int _cursorIndexOfVrmSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmSourcePath");
          final int _cursorIndexOfAutoVoiceEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoVoiceEnabled");
          final int _cursorIndexOfChatModel = CursorUtil.getColumnIndexOrThrow(_cursor, "chatModel");
          final int _cursorIndexOfModelSelectMode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelSelectMode");
          final int _cursorIndexOfIsDeepThinkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeepThinkingEnabled");
          final int _cursorIndexOfPositioning = CursorUtil.getColumnIndexOrThrow(_cursor, "positioning");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfLastBirthdayYear = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBirthdayYear");
          final Doll _result;
          // Only the first row is read, and any further rows are ignored. No matching row makes
          // the Flow emit null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPersonality;
            _tmpPersonality = _cursor.getString(_cursorIndexOfPersonality);
            final String _tmpBackground;
            _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            final String _tmpLikes;
            _tmpLikes = _cursor.getString(_cursorIndexOfLikes);
            final String _tmpDislikes;
            _tmpDislikes = _cursor.getString(_cursorIndexOfDislikes);
            final String _tmpBubbleColor;
            _tmpBubbleColor = _cursor.getString(_cursorIndexOfBubbleColor);
            final String _tmpVoice;
            _tmpVoice = _cursor.getString(_cursorIndexOfVoice);
            final String _tmpVoiceName;
            if (_cursor.isNull(_cursorIndexOfVoiceName)) {
              _tmpVoiceName = null;
            } else {
              _tmpVoiceName = _cursor.getString(_cursorIndexOfVoiceName);
            }
            final String _tmpModel3D;
            _tmpModel3D = _cursor.getString(_cursorIndexOfModel3D);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _tmpOtherInfo;
            _tmpOtherInfo = _cursor.getString(_cursorIndexOfOtherInfo);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpEmotion;
            _tmpEmotion = _cursor.getString(_cursorIndexOfEmotion);
            final long _tmpEmotionLastUpdateTime;
            _tmpEmotionLastUpdateTime = _cursor.getLong(_cursorIndexOfEmotionLastUpdateTime);
            final int _tmpIntimacy;
            _tmpIntimacy = _cursor.getInt(_cursorIndexOfIntimacy);
            final String _tmpIntimacyLastUpdateDate;
            _tmpIntimacyLastUpdateDate = _cursor.getString(_cursorIndexOfIntimacyLastUpdateDate);
            final int _tmpIntimacyTodayEarned;
            _tmpIntimacyTodayEarned = _cursor.getInt(_cursorIndexOfIntimacyTodayEarned);
            final String _tmpModel3DType;
            _tmpModel3DType = _cursor.getString(_cursorIndexOfModel3DType);
            final String _tmpVrmFilePath;
            if (_cursor.isNull(_cursorIndexOfVrmFilePath)) {
              _tmpVrmFilePath = null;
            } else {
              _tmpVrmFilePath = _cursor.getString(_cursorIndexOfVrmFilePath);
            }
            final Long _tmpVrmFileSize;
            if (_cursor.isNull(_cursorIndexOfVrmFileSize)) {
              _tmpVrmFileSize = null;
            } else {
              _tmpVrmFileSize = _cursor.getLong(_cursorIndexOfVrmFileSize);
            }
            final Long _tmpVrmUploadTime;
            if (_cursor.isNull(_cursorIndexOfVrmUploadTime)) {
              _tmpVrmUploadTime = null;
            } else {
              _tmpVrmUploadTime = _cursor.getLong(_cursorIndexOfVrmUploadTime);
            }
            final String _tmpAvatarSourcePath;
            if (_cursor.isNull(_cursorIndexOfAvatarSourcePath)) {
              _tmpAvatarSourcePath = null;
            } else {
              _tmpAvatarSourcePath = _cursor.getString(_cursorIndexOfAvatarSourcePath);
            }
            final String _tmpVrmSourcePath;
            if (_cursor.isNull(_cursorIndexOfVrmSourcePath)) {
              _tmpVrmSourcePath = null;
            } else {
              _tmpVrmSourcePath = _cursor.getString(_cursorIndexOfVrmSourcePath);
            }
            final boolean _tmpAutoVoiceEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoVoiceEnabled);
            _tmpAutoVoiceEnabled = _tmp != 0;
            final String _tmpChatModel;
            _tmpChatModel = _cursor.getString(_cursorIndexOfChatModel);
            final String _tmpModelSelectMode;
            _tmpModelSelectMode = _cursor.getString(_cursorIndexOfModelSelectMode);
            final boolean _tmpIsDeepThinkingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeepThinkingEnabled);
            _tmpIsDeepThinkingEnabled = _tmp_1 != 0;
            final String _tmpPositioning;
            if (_cursor.isNull(_cursorIndexOfPositioning)) {
              _tmpPositioning = null;
            } else {
              _tmpPositioning = _cursor.getString(_cursorIndexOfPositioning);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            final int _tmpLastBirthdayYear;
            _tmpLastBirthdayYear = _cursor.getInt(_cursorIndexOfLastBirthdayYear);
            _result = new Doll(_tmpId,_tmpName,_tmpAge,_tmpGender,_tmpPersonality,_tmpBackground,_tmpLikes,_tmpDislikes,_tmpBubbleColor,_tmpVoice,_tmpVoiceName,_tmpModel3D,_tmpAvatar,_tmpOtherInfo,_tmpCreatedAt,_tmpUpdatedAt,_tmpEmotion,_tmpEmotionLastUpdateTime,_tmpIntimacy,_tmpIntimacyLastUpdateDate,_tmpIntimacyTodayEarned,_tmpModel3DType,_tmpVrmFilePath,_tmpVrmFileSize,_tmpVrmUploadTime,_tmpAvatarSourcePath,_tmpVrmSourcePath,_tmpAutoVoiceEnabled,_tmpChatModel,_tmpModelSelectMode,_tmpIsDeepThinkingEnabled,_tmpPositioning,_tmpNickname,_tmpBirthday,_tmpLastBirthdayYear);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor here does not release the query, which the Flow still needs for its
          // next run.
          _cursor.close();
        }
      }

      // Same deferred release as in getAllDolls: the bound query lives as long as the callable
      // that re-runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot form of getDollById: it suspends, runs the query once on a background executor and
  // returns the Doll or null without watching later changes.
  @Override
  public Object getDollByIdSync(final String id, final Continuation<? super Doll> $completion) {
    final String _sql = "SELECT * FROM dolls WHERE id = ?";
    // Acquired for this call only and released in the finally below after the single run, unlike
    // in the Flow variants.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal goes to CoroutinesRoom.execute, which cancels it when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Doll>() {
      @Override
      @Nullable
      public Doll call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPersonality = CursorUtil.getColumnIndexOrThrow(_cursor, "personality");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfDislikes = CursorUtil.getColumnIndexOrThrow(_cursor, "dislikes");
          final int _cursorIndexOfBubbleColor = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleColor");
          final int _cursorIndexOfVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "voice");
          final int _cursorIndexOfVoiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceName");
          final int _cursorIndexOfModel3D = CursorUtil.getColumnIndexOrThrow(_cursor, "model3D");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfOtherInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "otherInfo");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfEmotion = CursorUtil.getColumnIndexOrThrow(_cursor, "emotion");
          final int _cursorIndexOfEmotionLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "emotionLastUpdateTime");
          final int _cursorIndexOfIntimacy = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacy");
          final int _cursorIndexOfIntimacyLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacyLastUpdateDate");
          final int _cursorIndexOfIntimacyTodayEarned = CursorUtil.getColumnIndexOrThrow(_cursor, "intimacyTodayEarned");
          final int _cursorIndexOfModel3DType = CursorUtil.getColumnIndexOrThrow(_cursor, "model3DType");
          final int _cursorIndexOfVrmFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmFilePath");
          final int _cursorIndexOfVrmFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmFileSize");
          final int _cursorIndexOfVrmUploadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmUploadTime");
          final int _cursorIndexOfAvatarSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSourcePath");
          final int _cursorIndexOfVrmSourcePath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrmSourcePath");
          final int _cursorIndexOfAutoVoiceEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoVoiceEnabled");
          final int _cursorIndexOfChatModel = CursorUtil.getColumnIndexOrThrow(_cursor, "chatModel");
          final int _cursorIndexOfModelSelectMode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelSelectMode");
          final int _cursorIndexOfIsDeepThinkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeepThinkingEnabled");
          final int _cursorIndexOfPositioning = CursorUtil.getColumnIndexOrThrow(_cursor, "positioning");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfLastBirthdayYear = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBirthdayYear");
          final Doll _result;
          // As in getDollById, only the first matching row is mapped, and an empty result returns
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPersonality;
            _tmpPersonality = _cursor.getString(_cursorIndexOfPersonality);
            final String _tmpBackground;
            _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            final String _tmpLikes;
            _tmpLikes = _cursor.getString(_cursorIndexOfLikes);
            final String _tmpDislikes;
            _tmpDislikes = _cursor.getString(_cursorIndexOfDislikes);
            final String _tmpBubbleColor;
            _tmpBubbleColor = _cursor.getString(_cursorIndexOfBubbleColor);
            final String _tmpVoice;
            _tmpVoice = _cursor.getString(_cursorIndexOfVoice);
            final String _tmpVoiceName;
            if (_cursor.isNull(_cursorIndexOfVoiceName)) {
              _tmpVoiceName = null;
            } else {
              _tmpVoiceName = _cursor.getString(_cursorIndexOfVoiceName);
            }
            final String _tmpModel3D;
            _tmpModel3D = _cursor.getString(_cursorIndexOfModel3D);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _tmpOtherInfo;
            _tmpOtherInfo = _cursor.getString(_cursorIndexOfOtherInfo);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpEmotion;
            _tmpEmotion = _cursor.getString(_cursorIndexOfEmotion);
            final long _tmpEmotionLastUpdateTime;
            _tmpEmotionLastUpdateTime = _cursor.getLong(_cursorIndexOfEmotionLastUpdateTime);
            final int _tmpIntimacy;
            _tmpIntimacy = _cursor.getInt(_cursorIndexOfIntimacy);
            final String _tmpIntimacyLastUpdateDate;
            _tmpIntimacyLastUpdateDate = _cursor.getString(_cursorIndexOfIntimacyLastUpdateDate);
            final int _tmpIntimacyTodayEarned;
            _tmpIntimacyTodayEarned = _cursor.getInt(_cursorIndexOfIntimacyTodayEarned);
            final String _tmpModel3DType;
            _tmpModel3DType = _cursor.getString(_cursorIndexOfModel3DType);
            final String _tmpVrmFilePath;
            if (_cursor.isNull(_cursorIndexOfVrmFilePath)) {
              _tmpVrmFilePath = null;
            } else {
              _tmpVrmFilePath = _cursor.getString(_cursorIndexOfVrmFilePath);
            }
            final Long _tmpVrmFileSize;
            if (_cursor.isNull(_cursorIndexOfVrmFileSize)) {
              _tmpVrmFileSize = null;
            } else {
              _tmpVrmFileSize = _cursor.getLong(_cursorIndexOfVrmFileSize);
            }
            final Long _tmpVrmUploadTime;
            if (_cursor.isNull(_cursorIndexOfVrmUploadTime)) {
              _tmpVrmUploadTime = null;
            } else {
              _tmpVrmUploadTime = _cursor.getLong(_cursorIndexOfVrmUploadTime);
            }
            final String _tmpAvatarSourcePath;
            if (_cursor.isNull(_cursorIndexOfAvatarSourcePath)) {
              _tmpAvatarSourcePath = null;
            } else {
              _tmpAvatarSourcePath = _cursor.getString(_cursorIndexOfAvatarSourcePath);
            }
            final String _tmpVrmSourcePath;
            if (_cursor.isNull(_cursorIndexOfVrmSourcePath)) {
              _tmpVrmSourcePath = null;
            } else {
              _tmpVrmSourcePath = _cursor.getString(_cursorIndexOfVrmSourcePath);
            }
            final boolean _tmpAutoVoiceEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoVoiceEnabled);
            _tmpAutoVoiceEnabled = _tmp != 0;
            final String _tmpChatModel;
            _tmpChatModel = _cursor.getString(_cursorIndexOfChatModel);
            final String _tmpModelSelectMode;
            _tmpModelSelectMode = _cursor.getString(_cursorIndexOfModelSelectMode);
            final boolean _tmpIsDeepThinkingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeepThinkingEnabled);
            _tmpIsDeepThinkingEnabled = _tmp_1 != 0;
            final String _tmpPositioning;
            if (_cursor.isNull(_cursorIndexOfPositioning)) {
              _tmpPositioning = null;
            } else {
              _tmpPositioning = _cursor.getString(_cursorIndexOfPositioning);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            final int _tmpLastBirthdayYear;
            _tmpLastBirthdayYear = _cursor.getInt(_cursorIndexOfLastBirthdayYear);
            _result = new Doll(_tmpId,_tmpName,_tmpAge,_tmpGender,_tmpPersonality,_tmpBackground,_tmpLikes,_tmpDislikes,_tmpBubbleColor,_tmpVoice,_tmpVoiceName,_tmpModel3D,_tmpAvatar,_tmpOtherInfo,_tmpCreatedAt,_tmpUpdatedAt,_tmpEmotion,_tmpEmotionLastUpdateTime,_tmpIntimacy,_tmpIntimacyLastUpdateDate,_tmpIntimacyTodayEarned,_tmpModel3DType,_tmpVrmFilePath,_tmpVrmFileSize,_tmpVrmUploadTime,_tmpAvatarSourcePath,_tmpVrmSourcePath,_tmpAutoVoiceEnabled,_tmpChatModel,_tmpModelSelectMode,_tmpIsDeepThinkingEnabled,_tmpPositioning,_tmpNickname,_tmpBirthday,_tmpLastBirthdayYear);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the cursor closes, since this query never runs again; it must not
          // be used after this point.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of the number of rows in dolls that emits a new count after each change to the
  // table, such as 3 after three inserts and 2 after one delete.
  @Override
  public Flow<Integer> getDollCount() {
    final String _sql = "SELECT COUNT(*) FROM dolls";
    // Shared by every re-run of this Flow and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dolls"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row, even on an empty table, where the value is 0. The
          // else branch also gives 0 if the cursor has no row.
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
        }
      }

      // Deferred release, as for the other Flow queries.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot row count that suspends until the query finishes and does not observe later changes.
  @Override
  public Object getDollCountSync(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM dolls";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read outside a transaction; the signal ties the call to coroutine
    // cancellation.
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
          // Released after the single run, so each call acquires its own query object.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot form of getAllDolls that returns the current list once, newest updatedAt first.
  @Override
  public Object getAllDollsSync(final Continuation<? super List<Doll>> $completion) {
    // Same aliased column list and newest-first order as getAllDolls, so positions 0 to 34 mean
    // the same columns and the fixed-index mapping below stays valid.
    final String _sql = "SELECT `dolls`.`id` AS `id`, `dolls`.`name` AS `name`, `dolls`.`age` AS `age`, `dolls`.`gender` AS `gender`, `dolls`.`personality` AS `personality`, `dolls`.`background` AS `background`, `dolls`.`likes` AS `likes`, `dolls`.`dislikes` AS `dislikes`, `dolls`.`bubbleColor` AS `bubbleColor`, `dolls`.`voice` AS `voice`, `dolls`.`voiceName` AS `voiceName`, `dolls`.`model3D` AS `model3D`, `dolls`.`avatar` AS `avatar`, `dolls`.`otherInfo` AS `otherInfo`, `dolls`.`createdAt` AS `createdAt`, `dolls`.`updatedAt` AS `updatedAt`, `dolls`.`emotion` AS `emotion`, `dolls`.`emotionLastUpdateTime` AS `emotionLastUpdateTime`, `dolls`.`intimacy` AS `intimacy`, `dolls`.`intimacyLastUpdateDate` AS `intimacyLastUpdateDate`, `dolls`.`intimacyTodayEarned` AS `intimacyTodayEarned`, `dolls`.`model3DType` AS `model3DType`, `dolls`.`vrmFilePath` AS `vrmFilePath`, `dolls`.`vrmFileSize` AS `vrmFileSize`, `dolls`.`vrmUploadTime` AS `vrmUploadTime`, `dolls`.`avatarSourcePath` AS `avatarSourcePath`, `dolls`.`vrmSourcePath` AS `vrmSourcePath`, `dolls`.`autoVoiceEnabled` AS `autoVoiceEnabled`, `dolls`.`chatModel` AS `chatModel`, `dolls`.`modelSelectMode` AS `modelSelectMode`, `dolls`.`isDeepThinkingEnabled` AS `isDeepThinkingEnabled`, `dolls`.`positioning` AS `positioning`, `dolls`.`nickname` AS `nickname`, `dolls`.`birthday` AS `birthday`, `dolls`.`lastBirthdayYear` AS `lastBirthdayYear` FROM dolls ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Created per call so that cancelling the calling coroutine can reach this query through
    // CoroutinesRoom.execute.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Doll>>() {
      @Override
      @NonNull
      public List<Doll> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sized from the row count; an empty table returns an empty list.
          final List<Doll> _result = new ArrayList<Doll>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Doll _item;
            final String _tmpId;
            _tmpId = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final String _tmpAge;
            _tmpAge = _cursor.getString(2);
            final String _tmpGender;
            _tmpGender = _cursor.getString(3);
            final String _tmpPersonality;
            _tmpPersonality = _cursor.getString(4);
            final String _tmpBackground;
            _tmpBackground = _cursor.getString(5);
            final String _tmpLikes;
            _tmpLikes = _cursor.getString(6);
            final String _tmpDislikes;
            _tmpDislikes = _cursor.getString(7);
            final String _tmpBubbleColor;
            _tmpBubbleColor = _cursor.getString(8);
            final String _tmpVoice;
            _tmpVoice = _cursor.getString(9);
            final String _tmpVoiceName;
            // Each optional column is checked for NULL before it is read, as in getAllDolls.
            if (_cursor.isNull(10)) {
              _tmpVoiceName = null;
            } else {
              _tmpVoiceName = _cursor.getString(10);
            }
            final String _tmpModel3D;
            _tmpModel3D = _cursor.getString(11);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(12);
            final String _tmpOtherInfo;
            _tmpOtherInfo = _cursor.getString(13);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(14);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(15);
            final String _tmpEmotion;
            _tmpEmotion = _cursor.getString(16);
            final long _tmpEmotionLastUpdateTime;
            _tmpEmotionLastUpdateTime = _cursor.getLong(17);
            final int _tmpIntimacy;
            _tmpIntimacy = _cursor.getInt(18);
            final String _tmpIntimacyLastUpdateDate;
            _tmpIntimacyLastUpdateDate = _cursor.getString(19);
            final int _tmpIntimacyTodayEarned;
            _tmpIntimacyTodayEarned = _cursor.getInt(20);
            final String _tmpModel3DType;
            _tmpModel3DType = _cursor.getString(21);
            final String _tmpVrmFilePath;
            if (_cursor.isNull(22)) {
              _tmpVrmFilePath = null;
            } else {
              _tmpVrmFilePath = _cursor.getString(22);
            }
            final Long _tmpVrmFileSize;
            if (_cursor.isNull(23)) {
              _tmpVrmFileSize = null;
            } else {
              _tmpVrmFileSize = _cursor.getLong(23);
            }
            final Long _tmpVrmUploadTime;
            if (_cursor.isNull(24)) {
              _tmpVrmUploadTime = null;
            } else {
              _tmpVrmUploadTime = _cursor.getLong(24);
            }
            final String _tmpAvatarSourcePath;
            if (_cursor.isNull(25)) {
              _tmpAvatarSourcePath = null;
            } else {
              _tmpAvatarSourcePath = _cursor.getString(25);
            }
            final String _tmpVrmSourcePath;
            if (_cursor.isNull(26)) {
              _tmpVrmSourcePath = null;
            } else {
              _tmpVrmSourcePath = _cursor.getString(26);
            }
            final boolean _tmpAutoVoiceEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(27);
            _tmpAutoVoiceEnabled = _tmp != 0;
            final String _tmpChatModel;
            _tmpChatModel = _cursor.getString(28);
            final String _tmpModelSelectMode;
            _tmpModelSelectMode = _cursor.getString(29);
            final boolean _tmpIsDeepThinkingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(30);
            _tmpIsDeepThinkingEnabled = _tmp_1 != 0;
            final String _tmpPositioning;
            if (_cursor.isNull(31)) {
              _tmpPositioning = null;
            } else {
              _tmpPositioning = _cursor.getString(31);
            }
            final String _tmpNickname;
            if (_cursor.isNull(32)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(32);
            }
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(33);
            final int _tmpLastBirthdayYear;
            _tmpLastBirthdayYear = _cursor.getInt(34);
            // Built with the same positional constructor order as the other read methods. A column
            // change must be reflected in all four mappings.
            _item = new Doll(_tmpId,_tmpName,_tmpAge,_tmpGender,_tmpPersonality,_tmpBackground,_tmpLikes,_tmpDislikes,_tmpBubbleColor,_tmpVoice,_tmpVoiceName,_tmpModel3D,_tmpAvatar,_tmpOtherInfo,_tmpCreatedAt,_tmpUpdatedAt,_tmpEmotion,_tmpEmotionLastUpdateTime,_tmpIntimacy,_tmpIntimacyLastUpdateDate,_tmpIntimacyTodayEarned,_tmpModel3DType,_tmpVrmFilePath,_tmpVrmFileSize,_tmpVrmUploadTime,_tmpAvatarSourcePath,_tmpVrmSourcePath,_tmpAutoVoiceEnabled,_tmpChatModel,_tmpModelSelectMode,_tmpIsDeepThinkingEnabled,_tmpPositioning,_tmpNickname,_tmpBirthday,_tmpLastBirthdayYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the cursor is closed because the query runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Room asks for this list to learn which type converters the DAO needs. It is empty because
  // every Doll field is bound and read directly as a String, integer, boxed Long or 1/0 boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
