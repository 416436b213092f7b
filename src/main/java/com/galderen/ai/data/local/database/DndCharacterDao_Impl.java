/*
 * Reads and writes rows of the dnd_characters table as DndCharacter objects, using Room on top of
 * SQLite. The constructor builds one full-row insert adapter, one full-row update adapter, two
 * delete statements and eight partial-update statements, all tied to the same RoomDatabase. Every
 * write method wraps its statement in beginTransaction and endTransaction and runs through
 * CoroutinesRoom.execute, so callers suspend rather than block. Read methods bind their arguments
 * into a pooled query and map each cursor row, column by column, into a DndCharacter. They then
 * either resume once as a suspend call or keep re-querying as a Flow whenever the table changes.
 * The Converters field turns the conditions list into a single column value and back.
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

import com.galderen.ai.data.local.entity.DndCharacter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Applies to the whole class and only silences unchecked and deprecation warnings. Nothing here
 * changes behaviour at run time, so it can be narrowed or dropped without touching any query or
 * binding below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DndCharacterDao_Impl implements DndCharacterDao {
  // Shared database handle. Every adapter and statement holder below is built with this same
  // instance. That is why the beginTransaction and endTransaction calls in the write methods cover
  // the statements those methods acquire. It is also why the Flow readers observe exactly the
  // table that the writes in this class modify.
  private final RoomDatabase __db;

  // Holds the full-row INSERT OR REPLACE statement and its 58-slot binder. insertCharacter passes
  // it one entity and insertCharacters an iterable, and both reuse this one object. Any change to
  // the column list must therefore stay in step with its bind method and with the update binder
  // further down.
  private final EntityInsertionAdapter<DndCharacter> __insertionAdapterOfDndCharacter;

  // Converter used for the conditions column only. Writes turn the List<String> into one string
  // through fromStringList, and every reader turns the stored string back through toStringList. It
  // is created here rather than handed in by the database, which matches getRequiredConverters
  // reporting an empty list at the end of the class.
  private final Converters __converters = new Converters();

  // Full-row UPDATE used only by updateCharacter. Unlike the partial statements below, it rewrites
  // all 58 columns at once. An entity read earlier and passed back here therefore overwrites any
  // column that a partial update changed in the meantime, for example a currentHp set by updateHP
  // after the entity was loaded.
  private final EntityDeletionOrUpdateAdapter<DndCharacter> __updateAdapterOfDndCharacter;

  // Reusable DELETE keyed on id, acquired and released by deleteCharacter on each call. It removes
  // every row whose id equals the bound value.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCharacter;

  // Reusable DELETE keyed on storyId. One execution removes all character rows of that story,
  // players and NPCs alike, because its WHERE clause has no characterType condition.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCharactersByStoryId;

  // Partial update for currentHp. This and the seven holders after it share one shape: one value
  // column plus updatedAt, keyed on id. Each call therefore touches exactly two columns of one row
  // and leaves every other column as stored.
  private final SharedSQLiteStatement __preparedStmtOfUpdateHP;

  // Partial update for currentLocation. The value written here is what getCharactersAtLocation
  // later compares with plain equality.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLocation;

  // Partial update for status, a column that the full-row binders treat as mandatory (no null
  // branch).
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Partial update for level alone. Columns that the entity may keep alongside level, such as xp
  // or proficiencyBonus, are not written by it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLevel;

  // Partial update for memoryOfPlayer. Its SQL has no characterType condition, so it applies to
  // whatever row has the given id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNPCMemory;

  // Partial update for equipmentJson only. equipmentSlotsJson is a separate column and keeps its
  // stored value.
  private final SharedSQLiteStatement __preparedStmtOfUpdateEquipment;

  // Partial update for inventoryJson only. coinPurseJson is a separate column and is not touched.
  private final SharedSQLiteStatement __preparedStmtOfUpdateInventory;

  // Partial update for spellcastingJson. The mp and sp counters and cooldownsJson live in their
  // own columns and keep their values.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSpellcasting;

  // Only stores the database and creates statement holders; no SQL runs here. Each createQuery
  // string is compiled when its holder is first acquired, so building the DAO costs no database
  // work. A malformed query would surface only on the first call of the method that uses it.
  public DndCharacterDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous insertion adapter: createQuery supplies the SQL, and bind fills one row per
    // entity. When a list is inserted, bind is called once per element on the same compiled
    // statement.
    this.__insertionAdapterOfDndCharacter = new EntityInsertionAdapter<DndCharacter>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists all 58 columns and 58 placeholders in one fixed order. The numbers passed to bind
        // below are positions in this list: ?1 is id, ?29 is proficiencyBonus and ?58 is
        // updatedAt. OR REPLACE makes SQLite delete any existing row that would break a unique or
        // primary-key constraint and insert this one in its place. Inserting a character whose key
        // already exists therefore overwrites the old row instead of failing.
        return "INSERT OR REPLACE INTO `dnd_characters` (`id`,`storyId`,`dollId`,`characterType`,`name`,`race`,`subrace`,`characterClass`,`subclass`,`featId`,`fightingStyle`,`maneuversJson`,`level`,`xp`,`background`,`alignment`,`strength`,`dexterity`,`constitution`,`intelligence`,`wisdom`,`charisma`,`maxHp`,`currentHp`,`tempHp`,`baseAc`,`currentAc`,`speed`,`proficiencyBonus`,`skillProficienciesJson`,`skillExpertiseJson`,`saveProficienciesJson`,`equipmentJson`,`equipmentSlotsJson`,`inventoryJson`,`coinPurseJson`,`mpMax`,`mpCurrent`,`spMax`,`spCurrent`,`cooldownsJson`,`spellcastingJson`,`classResourcesJson`,`backstory`,`customDescription`,`currentLocation`,`conditions`,`activeQuestsJson`,`relationshipsJson`,`activeEffectsJson`,`memoryOfPlayer`,`foreshadowingJson`,`status`,`embedding`,`baseAge`,`avatarUrl`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders by position. Columns without a null check are bound straight from their
      // getter and need a value. Nullable columns take the if/else branch and are written as SQL
      // NULL when the getter returns null.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndCharacter entity) {
        // id and storyId have no null branch, so every character needs both. The update adapter
        // later reuses id as its row key, and deleteCharactersByStoryId and all story readers
        // select on storyId.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        // dollId is optional. A null reference becomes SQL NULL at position 3 instead of a string,
        // and every reader maps that NULL back to null through isNull.
        if (entity.getDollId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDollId());
        }
        // characterType, name and race are mandatory strings. characterType is the column that the
        // player and NPC queries compare with the literals 'player' and 'npc'. A value spelled any
        // other way is invisible to those two filters but still appears in getCharactersByStoryId.
        statement.bindString(4, entity.getCharacterType());
        statement.bindString(5, entity.getName());
        statement.bindString(6, entity.getRace());
        if (entity.getSubrace() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSubrace());
        }
        // characterClass at position 8 is mandatory, while subclass at position 9 right after it
        // may be null.
        statement.bindString(8, entity.getCharacterClass());
        if (entity.getSubclass() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSubclass());
        }
        // featId, fightingStyle and maneuversJson (positions 10 to 12) all follow the same
        // null-to-NULL rule. A character without them is stored with NULLs rather than empty
        // strings.
        if (entity.getFeatId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getFeatId());
        }
        if (entity.getFightingStyle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFightingStyle());
        }
        if (entity.getManeuversJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getManeuversJson());
        }
        // Integer fields go through bindLong, so an int such as level 5 is widened to a 64-bit
        // integer. No range check happens here: a negative xp or a level of 0 is stored exactly as
        // given. The readers narrow these values back with getInt.
        statement.bindLong(13, entity.getLevel());
        statement.bindLong(14, entity.getXp());
        if (entity.getBackground() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getBackground());
        }
        if (entity.getAlignment() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getAlignment());
        }
        // The six ability scores occupy positions 17 to 22, in the order strength, dexterity,
        // constitution, intelligence, wisdom, charisma. That matches the column list, so a score
        // of 14 set as dexterity lands in the dexterity column.
        statement.bindLong(17, entity.getStrength());
        statement.bindLong(18, entity.getDexterity());
        statement.bindLong(19, entity.getConstitution());
        statement.bindLong(20, entity.getIntelligence());
        statement.bindLong(21, entity.getWisdom());
        statement.bindLong(22, entity.getCharisma());
        // maxHp, currentHp and tempHp are stored independently. Nothing in this class keeps
        // currentHp at or below maxHp, and updateHP later writes currentHp alone.
        statement.bindLong(23, entity.getMaxHp());
        statement.bindLong(24, entity.getCurrentHp());
        statement.bindLong(25, entity.getTempHp());
        statement.bindLong(26, entity.getBaseAc());
        statement.bindLong(27, entity.getCurrentAc());
        statement.bindLong(28, entity.getSpeed());
        statement.bindLong(29, entity.getProficiencyBonus());
        // The JSON-bearing columns from here on are nullable text. Their content is stored as
        // given and returned unparsed by the readers, so whatever format the caller serialises is
        // the format it gets back.
        if (entity.getSkillProficienciesJson() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getSkillProficienciesJson());
        }
        if (entity.getSkillExpertiseJson() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getSkillExpertiseJson());
        }
        if (entity.getSaveProficienciesJson() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getSaveProficienciesJson());
        }
        if (entity.getEquipmentJson() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getEquipmentJson());
        }
        if (entity.getEquipmentSlotsJson() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getEquipmentSlotsJson());
        }
        if (entity.getInventoryJson() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getInventoryJson());
        }
        if (entity.getCoinPurseJson() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCoinPurseJson());
        }
        // Four primitive int counters at positions 37 to 40. Being primitives, they cannot be null
        // and need no branch.
        statement.bindLong(37, entity.getMpMax());
        statement.bindLong(38, entity.getMpCurrent());
        statement.bindLong(39, entity.getSpMax());
        statement.bindLong(40, entity.getSpCurrent());
        if (entity.getCooldownsJson() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.getCooldownsJson());
        }
        if (entity.getSpellcastingJson() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getSpellcastingJson());
        }
        if (entity.getClassResourcesJson() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getClassResourcesJson());
        }
        if (entity.getBackstory() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getBackstory());
        }
        if (entity.getCustomDescription() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getCustomDescription());
        }
        if (entity.getCurrentLocation() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCurrentLocation());
        }
        // conditions is the only field that passes through the converter. Its string result, not
        // the list itself, decides the branch: a converter that returns null for some list stores
        // SQL NULL at position 47.
        final String _tmp = __converters.fromStringList(entity.getConditions());
        if (_tmp == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, _tmp);
        }
        if (entity.getActiveQuestsJson() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getActiveQuestsJson());
        }
        if (entity.getRelationshipsJson() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getRelationshipsJson());
        }
        if (entity.getActiveEffectsJson() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getActiveEffectsJson());
        }
        if (entity.getMemoryOfPlayer() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, entity.getMemoryOfPlayer());
        }
        if (entity.getForeshadowingJson() == null) {
          statement.bindNull(52);
        } else {
          statement.bindString(52, entity.getForeshadowingJson());
        }
        // status at position 53 has no null branch and is therefore required on every insert.
        statement.bindString(53, entity.getStatus());
        // embedding is raw bytes and is bound as a BLOB at position 54. A null array is stored as
        // NULL, and the readers return it through getBlob.
        if (entity.getEmbedding() == null) {
          statement.bindNull(54);
        } else {
          statement.bindBlob(54, entity.getEmbedding());
        }
        // baseAge is a primitive int and is written on every insert.
        statement.bindLong(55, entity.getBaseAge());
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getAvatarUrl());
        }
        // createdAt and updatedAt come from the entity unchanged; this class never computes a
        // time. With OR REPLACE, a replaced row takes whatever createdAt the new entity carries.
        // To preserve the original creation time, the caller must carry it over into the new
        // entity.
        statement.bindLong(57, entity.getCreatedAt());
        statement.bindLong(58, entity.getUpdatedAt());
      }
    };
    // Update adapter for whole entities. Its bind repeats the insert binding and adds the key for
    // the WHERE clause.
    this.__updateAdapterOfDndCharacter = new EntityDeletionOrUpdateAdapter<DndCharacter>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all 58 columns, id included, on the row whose id equals ?59. OR ABORT makes a
        // constraint violation undo only this statement and throw. That exception then leaves
        // updateCharacter before the transaction is marked successful. If no row has that id, zero
        // rows change and no error is raised.
        return "UPDATE OR ABORT `dnd_characters` SET `id` = ?,`storyId` = ?,`dollId` = ?,`characterType` = ?,`name` = ?,`race` = ?,`subrace` = ?,`characterClass` = ?,`subclass` = ?,`featId` = ?,`fightingStyle` = ?,`maneuversJson` = ?,`level` = ?,`xp` = ?,`background` = ?,`alignment` = ?,`strength` = ?,`dexterity` = ?,`constitution` = ?,`intelligence` = ?,`wisdom` = ?,`charisma` = ?,`maxHp` = ?,`currentHp` = ?,`tempHp` = ?,`baseAc` = ?,`currentAc` = ?,`speed` = ?,`proficiencyBonus` = ?,`skillProficienciesJson` = ?,`skillExpertiseJson` = ?,`saveProficienciesJson` = ?,`equipmentJson` = ?,`equipmentSlotsJson` = ?,`inventoryJson` = ?,`coinPurseJson` = ?,`mpMax` = ?,`mpCurrent` = ?,`spMax` = ?,`spCurrent` = ?,`cooldownsJson` = ?,`spellcastingJson` = ?,`classResourcesJson` = ?,`backstory` = ?,`customDescription` = ?,`currentLocation` = ?,`conditions` = ?,`activeQuestsJson` = ?,`relationshipsJson` = ?,`activeEffectsJson` = ?,`memoryOfPlayer` = ?,`foreshadowingJson` = ?,`status` = ?,`embedding` = ?,`baseAge` = ?,`avatarUrl` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      // Positions 1 to 58 mirror the insert binder exactly; only position 59 is extra. A column
      // added to one binder has to be added at the same position in the other, or every later
      // column would shift by one.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DndCharacter entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStoryId());
        if (entity.getDollId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDollId());
        }
        // The update path requires the same non-null fields as the insert path. An entity that
        // binds for insert therefore also binds for update.
        statement.bindString(4, entity.getCharacterType());
        statement.bindString(5, entity.getName());
        statement.bindString(6, entity.getRace());
        if (entity.getSubrace() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSubrace());
        }
        statement.bindString(8, entity.getCharacterClass());
        if (entity.getSubclass() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSubclass());
        }
        if (entity.getFeatId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getFeatId());
        }
        if (entity.getFightingStyle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFightingStyle());
        }
        if (entity.getManeuversJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getManeuversJson());
        }
        // level and xp are bound as longs here too, so a full update writes the entity's level
        // even when updateLevel changed it afterwards on a stale copy.
        statement.bindLong(13, entity.getLevel());
        statement.bindLong(14, entity.getXp());
        if (entity.getBackground() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getBackground());
        }
        if (entity.getAlignment() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getAlignment());
        }
        statement.bindLong(17, entity.getStrength());
        statement.bindLong(18, entity.getDexterity());
        statement.bindLong(19, entity.getConstitution());
        statement.bindLong(20, entity.getIntelligence());
        statement.bindLong(21, entity.getWisdom());
        statement.bindLong(22, entity.getCharisma());
        statement.bindLong(23, entity.getMaxHp());
        statement.bindLong(24, entity.getCurrentHp());
        statement.bindLong(25, entity.getTempHp());
        statement.bindLong(26, entity.getBaseAc());
        statement.bindLong(27, entity.getCurrentAc());
        statement.bindLong(28, entity.getSpeed());
        statement.bindLong(29, entity.getProficiencyBonus());
        if (entity.getSkillProficienciesJson() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getSkillProficienciesJson());
        }
        if (entity.getSkillExpertiseJson() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getSkillExpertiseJson());
        }
        if (entity.getSaveProficienciesJson() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getSaveProficienciesJson());
        }
        if (entity.getEquipmentJson() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getEquipmentJson());
        }
        if (entity.getEquipmentSlotsJson() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getEquipmentSlotsJson());
        }
        if (entity.getInventoryJson() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getInventoryJson());
        }
        if (entity.getCoinPurseJson() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCoinPurseJson());
        }
        statement.bindLong(37, entity.getMpMax());
        statement.bindLong(38, entity.getMpCurrent());
        statement.bindLong(39, entity.getSpMax());
        statement.bindLong(40, entity.getSpCurrent());
        if (entity.getCooldownsJson() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.getCooldownsJson());
        }
        if (entity.getSpellcastingJson() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getSpellcastingJson());
        }
        if (entity.getClassResourcesJson() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getClassResourcesJson());
        }
        if (entity.getBackstory() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getBackstory());
        }
        if (entity.getCustomDescription() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getCustomDescription());
        }
        if (entity.getCurrentLocation() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCurrentLocation());
        }
        // conditions is converted again on every full update, through the same converter instance
        // the insert and the readers use. The three stay in agreement only as long as
        // fromStringList and toStringList mirror each other.
        final String _tmp = __converters.fromStringList(entity.getConditions());
        if (_tmp == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, _tmp);
        }
        if (entity.getActiveQuestsJson() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getActiveQuestsJson());
        }
        if (entity.getRelationshipsJson() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getRelationshipsJson());
        }
        if (entity.getActiveEffectsJson() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getActiveEffectsJson());
        }
        if (entity.getMemoryOfPlayer() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, entity.getMemoryOfPlayer());
        }
        if (entity.getForeshadowingJson() == null) {
          statement.bindNull(52);
        } else {
          statement.bindString(52, entity.getForeshadowingJson());
        }
        // status must be non-null on update just as on insert; updateStatus is the narrower way to
        // change only this column.
        statement.bindString(53, entity.getStatus());
        if (entity.getEmbedding() == null) {
          statement.bindNull(54);
        } else {
          statement.bindBlob(54, entity.getEmbedding());
        }
        statement.bindLong(55, entity.getBaseAge());
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getAvatarUrl());
        }
        // Timestamps are written exactly as the entity carries them. The full update does not
        // refresh updatedAt on its own, unlike the partial statements, whose callers pass a
        // timestamp explicitly.
        statement.bindLong(57, entity.getCreatedAt());
        statement.bindLong(58, entity.getUpdatedAt());
        // Binds the id a second time, for the WHERE clause. With an entity whose id is "c1", the
        // statement reads SET id = 'c1', ... WHERE id = 'c1', so the key is rewritten to the same
        // value. The id of an existing row cannot be changed through this adapter.
        statement.bindString(59, entity.getId());
      }
    };
    // Each statement holder below keeps its SQL in createQuery. The holder compiles it on first
    // acquire and hands the same compiled statement out again after release. If that statement is
    // still in use, a separately compiled one is returned instead.
    this.__preparedStmtOfDeleteCharacter = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One placeholder, the id, bound by deleteCharacter at position 1.
        final String _query = "DELETE FROM dnd_characters WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCharactersByStoryId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every row of one story in a single statement, for removing a whole cast at once.
        final String _query = "DELETE FROM dnd_characters WHERE storyId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateHP = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder order is value, timestamp, id. updateHP binds positions 1, 2 and 3 in
        // exactly that order, and the other partial updates follow the same layout for their own
        // column.
        final String _query = "UPDATE dnd_characters SET currentHp = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same three-placeholder layout, with currentLocation as the value column.
        final String _query = "UPDATE dnd_characters SET currentLocation = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // status value first, then updatedAt, then the id key.
        final String _query = "UPDATE dnd_characters SET status = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLevel = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // level value first; updateLevel binds it as a long.
        final String _query = "UPDATE dnd_characters SET level = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNPCMemory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // memoryOfPlayer is the target column; updateNPCMemory binds the memory text into ?1.
        final String _query = "UPDATE dnd_characters SET memoryOfPlayer = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEquipment = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes equipmentJson and updatedAt only.
        final String _query = "UPDATE dnd_characters SET equipmentJson = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInventory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes inventoryJson and updatedAt only.
        final String _query = "UPDATE dnd_characters SET inventoryJson = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSpellcasting = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes spellcastingJson and updatedAt only.
        final String _query = "UPDATE dnd_characters SET spellcastingJson = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspend insert of one character. The Object return and the Continuation parameter form the
  // Kotlin suspend signature. The caller suspends until the callable finishes, then resumes with
  // Unit or with the exception the insert threw.
  @Override
  public Object insertCharacter(final DndCharacter character,
      final Continuation<? super Unit> $completion) {
    // The true flag asks CoroutinesRoom to run the callable on Room's transaction executor. That
    // keeps this write serialised with other transactional work on the same database.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Opens a transaction around the single insert. setTransactionSuccessful is reached only
        // after insert returns, so an exception from the insert leaves the transaction unmarked
        // and endTransaction rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDndCharacter.insert(character);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on failure. It commits when the transaction was marked successful
          // and rolls back otherwise, so no transaction is left open on the connection.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a whole list in one transaction; the adapter binds and executes each element in list
  // order. If three characters are passed and the third throws, the first two are rolled back too.
  // An empty list commits an empty transaction and changes nothing.
  @Override
  public Object insertCharacters(final List<DndCharacter> characters,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Duplicate keys within the list are resolved in list order by OR REPLACE. The last
          // element with a given key is the one left in the table.
          __insertionAdapterOfDndCharacter.insert(characters);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the stored row that matches the entity's id with every field of the entity. A missing
  // row is not an error: handle reports zero changed rows, and that count is discarded here, so
  // the caller cannot tell an update from a no-op.
  @Override
  public Object updateCharacter(final DndCharacter character,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the 59 placeholders and executes the UPDATE. An OR ABORT failure throws
          // here and skips setTransactionSuccessful.
          __updateAdapterOfDndCharacter.handle(character);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one character by id inside a transaction. Deleting an id that does not exist completes
  // normally with nothing removed.
  @Override
  public Object deleteCharacter(final String characterId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquires the shared compiled DELETE and binds it before the transaction opens. The
        // matching release sits in the outer finally, so the statement goes back to its holder
        // whether the delete succeeds, fails, or the transaction calls themselves throw.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCharacter.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, characterId);
        try {
          __db.beginTransaction();
          try {
            // Returns the number of deleted rows, which is ignored; the method resolves to Unit
            // either way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Hands the statement back so the next call reuses it instead of compiling a new one.
          // Without this, the holder would stay marked in use, and every later call would get a
          // freshly compiled statement.
          __preparedStmtOfDeleteCharacter.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every row with the given storyId in one statement and one transaction. For a story
  // with one player and three NPCs, all four rows go. Collectors of getCharactersByStoryId and
  // getNPCsByStoryId then receive re-queried lists without them.
  @Override
  public Object deleteCharactersByStoryId(final String storyId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transaction and release sequence as deleteCharacter; only the holder
        // and the bound column differ.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCharactersByStoryId.acquire();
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
          __preparedStmtOfDeleteCharactersByStoryId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes a new currentHp and updatedAt for one character. The value is stored as passed, with no
  // clamp against maxHp or zero: a caller passing -5 stores -5, and tempHp is left alone. A
  // missing id updates nothing and still completes normally.
  @Override
  public Object updateHP(final String characterId, final int hp, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Positions follow the SQL order: 1 is the hp value, 2 the timestamp, 3 the id in the
        // WHERE clause. Exchanging the first two binds would write the timestamp into currentHp.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHP.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, hp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns 0 or the number of matching rows. The value is ignored,
            // and the transaction commits either way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateHP.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves a character by rewriting currentLocation and updatedAt. The location is bound without a
  // null branch, so this path sets a location. Clearing it to NULL goes through updateCharacter,
  // whose binder does write NULL for a null location.
  @Override
  public Object updateLocation(final String characterId, final String location,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocation.acquire();
        int _argIndex = 1;
        // The location string must equal the value later passed to getCharactersAtLocation for the
        // character to show up there. That query compares with =, and this class does no trimming
        // or normalising in between.
        _stmt.bindString(_argIndex, location);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateLocation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces status and updatedAt. The string is stored verbatim, and nothing in this class
  // interprets it or limits it to certain values.
  @Override
  public Object updateStatus(final String characterId, final String status, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        // status goes into ?1, the timestamp into ?2 and the id into ?3.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes level only. Fields the entity keeps next to level, such as xp, proficiencyBonus or
  // maxHp, are neither recomputed nor written here. Keeping them consistent needs another write,
  // for example updateCharacter with the whole entity.
  @Override
  public Object updateLevel(final String characterId, final int level, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLevel.acquire();
        int _argIndex = 1;
        // level is an int widened to long for the bind; level 4 is stored as the integer 4.
        _stmt.bindLong(_argIndex, level);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateLevel.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores text in memoryOfPlayer for one row. The WHERE clause matches on id only, so the call
  // succeeds for any characterType, including a player row, not just NPCs.
  @Override
  public Object updateNPCMemory(final String characterId, final String memory, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNPCMemory.acquire();
        int _argIndex = 1;
        // The memory string replaces the previous value whole. Any appending to earlier memory has
        // to happen in the caller before this call.
        _stmt.bindString(_argIndex, memory);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateNPCMemory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces equipmentJson with the caller's string. The text is neither parsed nor validated
  // here, and equipmentSlotsJson, a separate column in the full-row binders, keeps its old value.
  @Override
  public Object updateEquipment(final String characterId, final String equipment,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEquipment.acquire();
        int _argIndex = 1;
        // equipment is bound without a null branch, so a value is required. The readers hand the
        // stored text back unchanged.
        _stmt.bindString(_argIndex, equipment);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateEquipment.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces inventoryJson and leaves coinPurseJson as stored. Changing both needs two calls or
  // one updateCharacter; two calls run in two separate transactions, and a failure between them
  // leaves only the first change applied.
  @Override
  public Object updateInventory(final String characterId, final String inventory,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInventory.acquire();
        int _argIndex = 1;
        // Same binding order as the other partial updates: value, timestamp, id.
        _stmt.bindString(_argIndex, inventory);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          __preparedStmtOfUpdateInventory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces spellcastingJson. The counters mpCurrent and spCurrent and the cooldownsJson column
  // are separate and unaffected, so any change to them needs another write.
  @Override
  public Object updateSpellcasting(final String characterId, final String spellData,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSpellcasting.acquire();
        int _argIndex = 1;
        // spellData goes into ?1 verbatim.
        _stmt.bindString(_argIndex, spellData);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, characterId);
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
          // As in every partial update, the release in the outer finally returns the compiled
          // statement for reuse even when the transaction throws.
          __preparedStmtOfUpdateSpellcasting.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one character by id and resumes with it, or with null when no row matches. The read
  // runs without a transaction, so the result reflects the row at the moment the cursor is read.
  @Override
  public Object getCharacterById(final String characterId,
      final Continuation<? super DndCharacter> $completion) {
    final String _sql = "SELECT * FROM dnd_characters WHERE id = ?";
    // Takes a query object from Room's pool, sized for one argument. It is bound here, outside the
    // callable, and released in the callable's finally once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, characterId);
    // Creates the signal handed to CoroutinesRoom.execute, which cancels it when the calling
    // coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction: the callable runs on Room's query executor, and the caller
    // suspends until it returns a character or null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndCharacter>() {
      @Override
      @Nullable
      public DndCharacter call() throws Exception {
        // Runs the bound SELECT *. The false flag returns the cursor as SQLite produced it, not a
        // copied one, and the finally below closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once, by name, before any row is read. Because the query
          // is SELECT *, this keeps the mapping right whatever physical column order the table
          // has. A column missing from the table throws here instead of yielding misplaced values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndCharacter _result;
          // moveToFirst is false on an empty cursor, and that is the only path to a null result.
          // If several rows matched, only the first one the cursor returns is used.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            // Columns that the binders write without a null branch are read straight with
            // getString, mirroring the write side's assumption that they always hold a value.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            // Nullable columns check isNull first, so an SQL NULL becomes a Java null rather than
            // whatever a cursor conversion of NULL would produce.
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            // Integer columns are read with getInt, narrowing the stored value back to the int
            // width the binders widened it from.
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            // conditions is first read into a raw string, with NULL kept as null, and only then
            // passed to toStringList. The converter alone therefore decides what a NULL column
            // becomes in the entity, such as null or an empty list.
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              // embedding comes back as bytes through getBlob, or as null when the column is NULL.
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            // createdAt and updatedAt use getLong because they are long fields; reading them with
            // getInt would cut off large timestamp values.
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The 58 values are passed positionally in column order, and the DndCharacter
            // constructor must take them in this same order. Two adjacent String parameters
            // swapped there would still compile and would silently swap data, for example name and
            // race.
            _result = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query both happen in finally, so an
          // exception while mapping a row still frees both.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full list of a story's characters when collected, and again
  // after every write to dnd_characters. The query is bound once here; collecting the Flow, not
  // calling this method, runs it.
  @Override
  public Flow<List<DndCharacter>> getCharactersByStoryId(final String storyId) {
    final String _sql = "SELECT * FROM dnd_characters WHERE storyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // The table array tells Room's invalidation tracker which table to watch. A write to any row
    // of dnd_characters, even one from another story, triggers a re-query, so collectors can
    // receive a list equal to the previous one.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_characters"}, new Callable<List<DndCharacter>>() {
      @Override
      @NonNull
      public List<DndCharacter> call() throws Exception {
        // Each emission calls this callable again and opens a new cursor on the same bound
        // statement. The storyId is fixed for the life of the Flow.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These index lookups sit inside the callable, so they repeat on every emission rather
          // than once per Flow.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // getCount sizes the list up front. With zero matching rows the loop never runs and an
          // empty list is emitted, never null.
          final List<DndCharacter> _result = new ArrayList<DndCharacter>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext both advances and detects the
          // end. Rows arrive in whatever order SQLite returns them, because the query has no ORDER
          // BY.
          while (_cursor.moveToNext()) {
            final DndCharacter _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            // The same nullable decoding as the single-row readers is written out again in each
            // reader. A column added to or removed from the entity needs the same edit in every
            // reader and in both binders.
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            // The converter runs once per row here, so its cost grows with the number of
            // characters in the story and recurs on every emission.
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
            // Rows are appended in cursor order, giving a list as long as the row count.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The statement stays bound because the Flow may call
          // this callable again on the next invalidation.
          _cursor.close();
        }
      }

      // finalize releases the pooled statement when the callable object is garbage-collected,
      // since there is no single point after which the Flow will never re-query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds the row of a story whose characterType is 'player' and resumes with it, or with null if
  // the story has no such row.
  @Override
  public Object getPlayerCharacter(final String storyId,
      final Continuation<? super DndCharacter> $completion) {
    // 'player' is a literal in the SQL rather than a bound argument. LIMIT 1 with no ORDER BY
    // means that if a story holds several player rows, SQL does not define which one comes back.
    final String _sql = "SELECT * FROM dnd_characters WHERE storyId = ? AND characterType = 'player' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-shot read like getCharacterById, without a transaction and with the signal attached,
    // so cancelling the caller is forwarded.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndCharacter>() {
      @Override
      @Nullable
      public DndCharacter call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column set is the same as in the other readers: the characterType filter narrows
          // rows, not columns, since SELECT * returns every column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndCharacter _result;
          // An empty result, from an unknown storyId or from a story without a player row, leaves
          // _result null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The entity built here carries the stored characterType, which the WHERE clause fixes
            // to 'player'.
            _result = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Freed in finally, as in the other one-shot readers; this query object runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Flow of a story's NPC rows, re-run on any write to dnd_characters. A character whose type is
  // changed away from 'npc' through updateCharacter drops out of the next emission.
  @Override
  public Flow<List<DndCharacter>> getNPCsByStoryId(final String storyId) {
    // Keeps only rows whose characterType equals 'npc'. Player rows and any other type are
    // excluded, whereas getCharactersByStoryId returns them all.
    final String _sql = "SELECT * FROM dnd_characters WHERE storyId = ? AND characterType = 'npc'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    // The same watched table as getCharactersByStoryId, so both Flows re-query after the same
    // writes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"dnd_characters"}, new Callable<List<DndCharacter>>() {
      @Override
      @NonNull
      public List<DndCharacter> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Empty when the story has no NPCs, so collectors see an empty list rather than null.
          final List<DndCharacter> _result = new ArrayList<DndCharacter>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndCharacter _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Each NPC entity is built positionally, exactly as in the other readers.
            _item = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each emission; the bound statement outlives it until
          // finalize.
          _cursor.close();
        }
      }

      // Releases the statement that all runs of this Flow share.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Unlike the Flow readers, this suspends once and returns a snapshot list of a story's
  // characters at one exact location string. Later moves are not reflected in the returned list.
  @Override
  public Object getCharactersAtLocation(final String storyId, final String location,
      final Continuation<? super List<DndCharacter>> $completion) {
    // Both conditions use =, so a character whose currentLocation is NULL never matches: NULL =
    // value is not true in SQL. Characters without a location are absent from every result of this
    // method.
    final String _sql = "SELECT * FROM dnd_characters WHERE storyId = ? AND currentLocation = ?";
    // Two argument slots: storyId at 1 and location at 2, bound in that order below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, location);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // No transaction and no observation; the list is read once and handed to the caller.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DndCharacter>>() {
      @Override
      @NonNull
      public List<DndCharacter> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // With no match the list is empty rather than null, so callers can iterate without a
          // check.
          final List<DndCharacter> _result = new ArrayList<DndCharacter>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DndCharacter _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              // Given the WHERE clause, the decoded currentLocation always equals the bound
              // location in this method.
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both the cursor and the pooled query are released here, since this reader runs only
          // once.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a character of a story by exact name and resumes with it, or with null when none
  // matches.
  @Override
  public Object getCharacterByName(final String storyId, final String name,
      final Continuation<? super DndCharacter> $completion) {
    // LIMIT 1 with no ORDER BY: if two characters in a story share a name, either may be returned.
    // Nothing in this class prevents such duplicates on insert.
    final String _sql = "SELECT * FROM dnd_characters WHERE storyId = ? AND name = ? LIMIT 1";
    // Two slots: storyId at 1 and name at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, name);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DndCharacter>() {
      @Override
      @Nullable
      public DndCharacter call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
          final int _cursorIndexOfDollId = CursorUtil.getColumnIndexOrThrow(_cursor, "dollId");
          final int _cursorIndexOfCharacterType = CursorUtil.getColumnIndexOrThrow(_cursor, "characterType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRace = CursorUtil.getColumnIndexOrThrow(_cursor, "race");
          final int _cursorIndexOfSubrace = CursorUtil.getColumnIndexOrThrow(_cursor, "subrace");
          final int _cursorIndexOfCharacterClass = CursorUtil.getColumnIndexOrThrow(_cursor, "characterClass");
          final int _cursorIndexOfSubclass = CursorUtil.getColumnIndexOrThrow(_cursor, "subclass");
          final int _cursorIndexOfFeatId = CursorUtil.getColumnIndexOrThrow(_cursor, "featId");
          final int _cursorIndexOfFightingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "fightingStyle");
          final int _cursorIndexOfManeuversJson = CursorUtil.getColumnIndexOrThrow(_cursor, "maneuversJson");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
          final int _cursorIndexOfStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "strength");
          final int _cursorIndexOfDexterity = CursorUtil.getColumnIndexOrThrow(_cursor, "dexterity");
          final int _cursorIndexOfConstitution = CursorUtil.getColumnIndexOrThrow(_cursor, "constitution");
          final int _cursorIndexOfIntelligence = CursorUtil.getColumnIndexOrThrow(_cursor, "intelligence");
          final int _cursorIndexOfWisdom = CursorUtil.getColumnIndexOrThrow(_cursor, "wisdom");
          final int _cursorIndexOfCharisma = CursorUtil.getColumnIndexOrThrow(_cursor, "charisma");
          final int _cursorIndexOfMaxHp = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHp");
          final int _cursorIndexOfCurrentHp = CursorUtil.getColumnIndexOrThrow(_cursor, "currentHp");
          final int _cursorIndexOfTempHp = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHp");
          final int _cursorIndexOfBaseAc = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAc");
          final int _cursorIndexOfCurrentAc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAc");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfProficiencyBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "proficiencyBonus");
          final int _cursorIndexOfSkillProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillProficienciesJson");
          final int _cursorIndexOfSkillExpertiseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skillExpertiseJson");
          final int _cursorIndexOfSaveProficienciesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "saveProficienciesJson");
          final int _cursorIndexOfEquipmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentJson");
          final int _cursorIndexOfEquipmentSlotsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentSlotsJson");
          final int _cursorIndexOfInventoryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inventoryJson");
          final int _cursorIndexOfCoinPurseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "coinPurseJson");
          final int _cursorIndexOfMpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "mpMax");
          final int _cursorIndexOfMpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCurrent");
          final int _cursorIndexOfSpMax = CursorUtil.getColumnIndexOrThrow(_cursor, "spMax");
          final int _cursorIndexOfSpCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "spCurrent");
          final int _cursorIndexOfCooldownsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownsJson");
          final int _cursorIndexOfSpellcastingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "spellcastingJson");
          final int _cursorIndexOfClassResourcesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "classResourcesJson");
          final int _cursorIndexOfBackstory = CursorUtil.getColumnIndexOrThrow(_cursor, "backstory");
          final int _cursorIndexOfCustomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "customDescription");
          final int _cursorIndexOfCurrentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "currentLocation");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActiveQuestsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeQuestsJson");
          final int _cursorIndexOfRelationshipsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relationshipsJson");
          final int _cursorIndexOfActiveEffectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "activeEffectsJson");
          final int _cursorIndexOfMemoryOfPlayer = CursorUtil.getColumnIndexOrThrow(_cursor, "memoryOfPlayer");
          final int _cursorIndexOfForeshadowingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foreshadowingJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfBaseAge = CursorUtil.getColumnIndexOrThrow(_cursor, "baseAge");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final DndCharacter _result;
          // moveToFirst is false when no name matches, which yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryId;
            _tmpStoryId = _cursor.getString(_cursorIndexOfStoryId);
            final String _tmpDollId;
            if (_cursor.isNull(_cursorIndexOfDollId)) {
              _tmpDollId = null;
            } else {
              _tmpDollId = _cursor.getString(_cursorIndexOfDollId);
            }
            final String _tmpCharacterType;
            _tmpCharacterType = _cursor.getString(_cursorIndexOfCharacterType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpRace;
            _tmpRace = _cursor.getString(_cursorIndexOfRace);
            final String _tmpSubrace;
            if (_cursor.isNull(_cursorIndexOfSubrace)) {
              _tmpSubrace = null;
            } else {
              _tmpSubrace = _cursor.getString(_cursorIndexOfSubrace);
            }
            final String _tmpCharacterClass;
            _tmpCharacterClass = _cursor.getString(_cursorIndexOfCharacterClass);
            final String _tmpSubclass;
            if (_cursor.isNull(_cursorIndexOfSubclass)) {
              _tmpSubclass = null;
            } else {
              _tmpSubclass = _cursor.getString(_cursorIndexOfSubclass);
            }
            final String _tmpFeatId;
            if (_cursor.isNull(_cursorIndexOfFeatId)) {
              _tmpFeatId = null;
            } else {
              _tmpFeatId = _cursor.getString(_cursorIndexOfFeatId);
            }
            final String _tmpFightingStyle;
            if (_cursor.isNull(_cursorIndexOfFightingStyle)) {
              _tmpFightingStyle = null;
            } else {
              _tmpFightingStyle = _cursor.getString(_cursorIndexOfFightingStyle);
            }
            final String _tmpManeuversJson;
            if (_cursor.isNull(_cursorIndexOfManeuversJson)) {
              _tmpManeuversJson = null;
            } else {
              _tmpManeuversJson = _cursor.getString(_cursorIndexOfManeuversJson);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpAlignment;
            if (_cursor.isNull(_cursorIndexOfAlignment)) {
              _tmpAlignment = null;
            } else {
              _tmpAlignment = _cursor.getString(_cursorIndexOfAlignment);
            }
            final int _tmpStrength;
            _tmpStrength = _cursor.getInt(_cursorIndexOfStrength);
            final int _tmpDexterity;
            _tmpDexterity = _cursor.getInt(_cursorIndexOfDexterity);
            final int _tmpConstitution;
            _tmpConstitution = _cursor.getInt(_cursorIndexOfConstitution);
            final int _tmpIntelligence;
            _tmpIntelligence = _cursor.getInt(_cursorIndexOfIntelligence);
            final int _tmpWisdom;
            _tmpWisdom = _cursor.getInt(_cursorIndexOfWisdom);
            final int _tmpCharisma;
            _tmpCharisma = _cursor.getInt(_cursorIndexOfCharisma);
            final int _tmpMaxHp;
            _tmpMaxHp = _cursor.getInt(_cursorIndexOfMaxHp);
            final int _tmpCurrentHp;
            _tmpCurrentHp = _cursor.getInt(_cursorIndexOfCurrentHp);
            final int _tmpTempHp;
            _tmpTempHp = _cursor.getInt(_cursorIndexOfTempHp);
            final int _tmpBaseAc;
            _tmpBaseAc = _cursor.getInt(_cursorIndexOfBaseAc);
            final int _tmpCurrentAc;
            _tmpCurrentAc = _cursor.getInt(_cursorIndexOfCurrentAc);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpProficiencyBonus;
            _tmpProficiencyBonus = _cursor.getInt(_cursorIndexOfProficiencyBonus);
            final String _tmpSkillProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSkillProficienciesJson)) {
              _tmpSkillProficienciesJson = null;
            } else {
              _tmpSkillProficienciesJson = _cursor.getString(_cursorIndexOfSkillProficienciesJson);
            }
            final String _tmpSkillExpertiseJson;
            if (_cursor.isNull(_cursorIndexOfSkillExpertiseJson)) {
              _tmpSkillExpertiseJson = null;
            } else {
              _tmpSkillExpertiseJson = _cursor.getString(_cursorIndexOfSkillExpertiseJson);
            }
            final String _tmpSaveProficienciesJson;
            if (_cursor.isNull(_cursorIndexOfSaveProficienciesJson)) {
              _tmpSaveProficienciesJson = null;
            } else {
              _tmpSaveProficienciesJson = _cursor.getString(_cursorIndexOfSaveProficienciesJson);
            }
            final String _tmpEquipmentJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentJson)) {
              _tmpEquipmentJson = null;
            } else {
              _tmpEquipmentJson = _cursor.getString(_cursorIndexOfEquipmentJson);
            }
            final String _tmpEquipmentSlotsJson;
            if (_cursor.isNull(_cursorIndexOfEquipmentSlotsJson)) {
              _tmpEquipmentSlotsJson = null;
            } else {
              _tmpEquipmentSlotsJson = _cursor.getString(_cursorIndexOfEquipmentSlotsJson);
            }
            final String _tmpInventoryJson;
            if (_cursor.isNull(_cursorIndexOfInventoryJson)) {
              _tmpInventoryJson = null;
            } else {
              _tmpInventoryJson = _cursor.getString(_cursorIndexOfInventoryJson);
            }
            final String _tmpCoinPurseJson;
            if (_cursor.isNull(_cursorIndexOfCoinPurseJson)) {
              _tmpCoinPurseJson = null;
            } else {
              _tmpCoinPurseJson = _cursor.getString(_cursorIndexOfCoinPurseJson);
            }
            final int _tmpMpMax;
            _tmpMpMax = _cursor.getInt(_cursorIndexOfMpMax);
            final int _tmpMpCurrent;
            _tmpMpCurrent = _cursor.getInt(_cursorIndexOfMpCurrent);
            final int _tmpSpMax;
            _tmpSpMax = _cursor.getInt(_cursorIndexOfSpMax);
            final int _tmpSpCurrent;
            _tmpSpCurrent = _cursor.getInt(_cursorIndexOfSpCurrent);
            final String _tmpCooldownsJson;
            if (_cursor.isNull(_cursorIndexOfCooldownsJson)) {
              _tmpCooldownsJson = null;
            } else {
              _tmpCooldownsJson = _cursor.getString(_cursorIndexOfCooldownsJson);
            }
            final String _tmpSpellcastingJson;
            if (_cursor.isNull(_cursorIndexOfSpellcastingJson)) {
              _tmpSpellcastingJson = null;
            } else {
              _tmpSpellcastingJson = _cursor.getString(_cursorIndexOfSpellcastingJson);
            }
            final String _tmpClassResourcesJson;
            if (_cursor.isNull(_cursorIndexOfClassResourcesJson)) {
              _tmpClassResourcesJson = null;
            } else {
              _tmpClassResourcesJson = _cursor.getString(_cursorIndexOfClassResourcesJson);
            }
            final String _tmpBackstory;
            if (_cursor.isNull(_cursorIndexOfBackstory)) {
              _tmpBackstory = null;
            } else {
              _tmpBackstory = _cursor.getString(_cursorIndexOfBackstory);
            }
            final String _tmpCustomDescription;
            if (_cursor.isNull(_cursorIndexOfCustomDescription)) {
              _tmpCustomDescription = null;
            } else {
              _tmpCustomDescription = _cursor.getString(_cursorIndexOfCustomDescription);
            }
            final String _tmpCurrentLocation;
            if (_cursor.isNull(_cursorIndexOfCurrentLocation)) {
              _tmpCurrentLocation = null;
            } else {
              _tmpCurrentLocation = _cursor.getString(_cursorIndexOfCurrentLocation);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConditions)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConditions);
            }
            final List<String> _tmpConditions;
            _tmpConditions = __converters.toStringList(_tmp);
            final String _tmpActiveQuestsJson;
            if (_cursor.isNull(_cursorIndexOfActiveQuestsJson)) {
              _tmpActiveQuestsJson = null;
            } else {
              _tmpActiveQuestsJson = _cursor.getString(_cursorIndexOfActiveQuestsJson);
            }
            final String _tmpRelationshipsJson;
            if (_cursor.isNull(_cursorIndexOfRelationshipsJson)) {
              _tmpRelationshipsJson = null;
            } else {
              _tmpRelationshipsJson = _cursor.getString(_cursorIndexOfRelationshipsJson);
            }
            final String _tmpActiveEffectsJson;
            if (_cursor.isNull(_cursorIndexOfActiveEffectsJson)) {
              _tmpActiveEffectsJson = null;
            } else {
              _tmpActiveEffectsJson = _cursor.getString(_cursorIndexOfActiveEffectsJson);
            }
            final String _tmpMemoryOfPlayer;
            if (_cursor.isNull(_cursorIndexOfMemoryOfPlayer)) {
              _tmpMemoryOfPlayer = null;
            } else {
              _tmpMemoryOfPlayer = _cursor.getString(_cursorIndexOfMemoryOfPlayer);
            }
            final String _tmpForeshadowingJson;
            if (_cursor.isNull(_cursorIndexOfForeshadowingJson)) {
              _tmpForeshadowingJson = null;
            } else {
              _tmpForeshadowingJson = _cursor.getString(_cursorIndexOfForeshadowingJson);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final byte[] _tmpEmbedding;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmpEmbedding = null;
            } else {
              _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final int _tmpBaseAge;
            _tmpBaseAge = _cursor.getInt(_cursorIndexOfBaseAge);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The single matching entity is built in the same positional order as every other
            // reader.
            _result = new DndCharacter(_tmpId,_tmpStoryId,_tmpDollId,_tmpCharacterType,_tmpName,_tmpRace,_tmpSubrace,_tmpCharacterClass,_tmpSubclass,_tmpFeatId,_tmpFightingStyle,_tmpManeuversJson,_tmpLevel,_tmpXp,_tmpBackground,_tmpAlignment,_tmpStrength,_tmpDexterity,_tmpConstitution,_tmpIntelligence,_tmpWisdom,_tmpCharisma,_tmpMaxHp,_tmpCurrentHp,_tmpTempHp,_tmpBaseAc,_tmpCurrentAc,_tmpSpeed,_tmpProficiencyBonus,_tmpSkillProficienciesJson,_tmpSkillExpertiseJson,_tmpSaveProficienciesJson,_tmpEquipmentJson,_tmpEquipmentSlotsJson,_tmpInventoryJson,_tmpCoinPurseJson,_tmpMpMax,_tmpMpCurrent,_tmpSpMax,_tmpSpCurrent,_tmpCooldownsJson,_tmpSpellcastingJson,_tmpClassResourcesJson,_tmpBackstory,_tmpCustomDescription,_tmpCurrentLocation,_tmpConditions,_tmpActiveQuestsJson,_tmpRelationshipsJson,_tmpActiveEffectsJson,_tmpMemoryOfPlayer,_tmpForeshadowingJson,_tmpStatus,_tmpEmbedding,_tmpBaseAge,_tmpAvatarUrl,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Counts all characters of a story, regardless of type. For a story with one player and two NPCs
  // it resumes with 3; an unknown storyId resumes with 0.
  @Override
  public Object getCharacterCountByStory(final String storyId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) without GROUP BY yields exactly one row, so the else branch below is only a
    // fallback that also returns 0.
    final String _sql = "SELECT COUNT(*) FROM dnd_characters WHERE storyId = ?";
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
            // The count sits in column 0 of that single row and is read as an int, then boxed into
            // the Integer result.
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

  // Counts a story's rows whose characterType is 'npc'; with one player and two NPCs it resumes
  // with 2.
  @Override
  public Object getNPCCountByStory(final String storyId, final Continuation<? super Integer> $completion) {
    // Filters with the same 'npc' literal as getNPCsByStoryId, so a count taken at the same moment
    // equals the size of that Flow's list.
    final String _sql = "SELECT COUNT(*) FROM dnd_characters WHERE storyId = ? AND characterType = 'npc'";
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
          // The pooled query is released after the single read, as in the other one-shot readers.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports no converters for the database to supply, because the one converter this DAO uses is
  // the Converters instance it creates itself.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
