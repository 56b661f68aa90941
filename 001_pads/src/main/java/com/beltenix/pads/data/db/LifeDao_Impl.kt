/*
 * Implements LifeDao over a RoomDatabase, mapping each DAO call onto SQL against six tables:
 * goals, habits, reflections, area_notes, habit_entries and steadying_plans. Entity writes go
 * through adapter objects built once in init. Each adapter pairs a fixed SQL statement with a bind
 * method that copies entity fields into numbered placeholders. Reads prepare a statement per call,
 * bind their arguments, look up columns by name and build entities row by row. Suspend methods run
 * through performSuspending, with writes inside a transaction and reads on a read-only connection
 * without one. The observe methods return Flows from createFlow that re-run their query when Room
 * reports a change to the table they name.
 */
package com.beltenix.pads.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one database handle and a fixed set of statement adapters. Each public method either hands
 * an entity to one of those adapters or runs its own SQL on a connection lent for the duration of
 * its block, so no connection or statement outlives a call.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LifeDao_Impl(
  __db: RoomDatabase,
) : LifeDao {
  /**
   * Source of every connection used here; methods pass it to performSuspending or createFlow
   * rather than opening connections themselves.
   */
  private val __db: RoomDatabase

  /**
   * Goal inserts use OR REPLACE, so a goal whose nonzero id already exists overwrites that row
   * instead of failing, unlike the habit, reflection and note inserts.
   */
  private val __insertAdapterOfGoalEntity: EntityInsertAdapter<GoalEntity>

  /**
   * Habit inserts use OR ABORT, so a clash on an existing id raises a constraint error rather than
   * replacing the stored habit.
   */
  private val __insertAdapterOfHabitEntity: EntityInsertAdapter<HabitEntity>

  /**
   * Reflections, and area notes in the next field, also insert with OR ABORT and take a fresh id
   * when given zero.
   */
  private val __insertAdapterOfReflectionEntity: EntityInsertAdapter<ReflectionEntity>

  private val __insertAdapterOfAreaNoteEntity: EntityInsertAdapter<AreaNoteEntity>

  /**
   * Entry inserts use OR IGNORE, so when a row with the same key already exists the stored row is
   * kept unchanged and no error is raised.
   */
  private val __insertAdapterOfHabitEntryEntity: EntityInsertAdapter<HabitEntryEntity>

  /**
   * Plan inserts also use OR IGNORE, so an existing plan for the same area is left untouched
   * rather than replaced.
   */
  private val __insertAdapterOfSteadyingPlanEntity: EntityInsertAdapter<SteadyingPlanEntity>

  /**
   * Deletes goals by id alone; the entity's other fields play no part in which row is removed.
   */
  private val __deleteAdapterOfGoalEntity: EntityDeleteOrUpdateAdapter<GoalEntity>

  /**
   * Goal and habit (next field) updates rewrite every column of the row matched by id and never
   * insert a missing row.
   */
  private val __updateAdapterOfGoalEntity: EntityDeleteOrUpdateAdapter<GoalEntity>

  private val __updateAdapterOfHabitEntity: EntityDeleteOrUpdateAdapter<HabitEntity>

  /**
   * Upsert for entries pairs a plain INSERT with an UPDATE matched on habitId and localDay, so one
   * call either creates the entry or overwrites the existing one.
   */
  private val __upsertAdapterOfHabitEntryEntity: EntityUpsertAdapter<HabitEntryEntity>

  /**
   * Upsert for plans pairs a plain INSERT with an UPDATE matched on area, giving at most one plan
   * row per area through this path.
   */
  private val __upsertAdapterOfSteadyingPlanEntity: EntityUpsertAdapter<SteadyingPlanEntity>
  /**
   * Every adapter is built once here and reused by all calls; each holds only SQL text and bind
   * logic, with no per-call state, so sharing them across calls carries no leftover data.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGoalEntity = object : EntityInsertAdapter<GoalEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks the row id; any other id is used
      // as given. For example, id 0 might be stored as 12, while id 5 targets row 5 and, under OR
      // REPLACE, replaces whatever row 5 held.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `goals` (`id`,`category`,`title`,`why`,`targetDay`,`status`,`createdAt`,`updatedAt`,`horizon`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Placeholders 1 to 9 follow the column order of the INSERT above; changing that column list
      // means renumbering these bind calls to match.
      protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.why)
        // targetDay is the only nullable goal field, so a missing value is bound as SQL NULL
        // rather than as text.
        val _tmpTargetDay: String? = entity.targetDay
        if (_tmpTargetDay == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTargetDay)
        }
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.horizon)
      }
    }
    this.__insertAdapterOfHabitEntity = object : EntityInsertAdapter<HabitEntity>() {
      // Same zero-to-NULL id rule as goals, but OR ABORT makes a duplicate nonzero id fail with a
      // constraint error and leaves the table as it was.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `habits` (`id`,`category`,`name`,`scheduleType`,`weekdays`,`timesPerWeek`,`createdDay`,`createdAt`,`archived`,`cue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HabitEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.scheduleType)
        // weekdays and timesPerWeek are Ints widened to Long for binding; the read methods narrow
        // them back with toInt().
        statement.bindLong(5, entity.weekdays.toLong())
        statement.bindLong(6, entity.timesPerWeek.toLong())
        statement.bindText(7, entity.createdDay)
        statement.bindLong(8, entity.createdAt)
        // archived is stored as the integer 1 or 0; the read methods treat any nonzero stored
        // value as true.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.cue)
      }
    }
    this.__insertAdapterOfReflectionEntity = object : EntityInsertAdapter<ReflectionEntity>() {
      // Reflections get the same zero-to-NULL id rule and abort on a clashing id; fields are bound
      // in column order 1 to 5.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `reflections` (`id`,`category`,`prompt`,`text`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReflectionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.prompt)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__insertAdapterOfAreaNoteEntity = object : EntityInsertAdapter<AreaNoteEntity>() {
      // Area notes store area as plain text, which observeNotes later matches exactly, so the same
      // text must be used on write and read.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `area_notes` (`id`,`area`,`text`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AreaNoteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.area)
        statement.bindText(3, entity.text)
        statement.bindLong(4, entity.createdAt)
      }
    }
    this.__insertAdapterOfHabitEntryEntity = object : EntityInsertAdapter<HabitEntryEntity>() {
      // No nullif here, because entries carry no auto id. The row is identified by the habitId and
      // localDay pair that the upsert's UPDATE matches on, and OR IGNORE keeps the existing row
      // when that key is already taken.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `habit_entries` (`habitId`,`localDay`,`state`,`timezone`,`updatedAt`) VALUES (?,?,?,?,?)"

      // Binds the five entry fields in column order; the key fields habitId and localDay come
      // first.
      protected override fun bind(statement: SQLiteStatement, entity: HabitEntryEntity) {
        statement.bindLong(1, entity.habitId)
        statement.bindText(2, entity.localDay)
        statement.bindText(3, entity.state)
        statement.bindText(4, entity.timezone)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    this.__insertAdapterOfSteadyingPlanEntity = object : EntityInsertAdapter<SteadyingPlanEntity>()
        {
      // Plans are identified by area text, which is the upsert's match column; when a plan for
      // that area exists, OR IGNORE leaves it as stored.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `steadying_plans` (`area`,`notice`,`action`,`talkTo`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SteadyingPlanEntity) {
        statement.bindText(1, entity.area)
        statement.bindText(2, entity.notice)
        statement.bindText(3, entity.action)
        statement.bindText(4, entity.talkTo)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfGoalEntity = object : EntityDeleteOrUpdateAdapter<GoalEntity>() {
      // Only the id reaches the statement, so a GoalEntity with stale other fields still deletes
      // the row. An unknown id deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `goals` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfGoalEntity = object : EntityDeleteOrUpdateAdapter<GoalEntity>() {
      // Sets every column, id included, on the row whose id matches. Because the same entity
      // supplies both the SET id and the WHERE id, the row keeps its key. An unknown id updates
      // zero rows without error, and OR ABORT raises only on a constraint clash.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `goals` SET `id` = ?,`category` = ?,`title` = ?,`why` = ?,`targetDay` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ?,`horizon` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.why)
        val _tmpTargetDay: String? = entity.targetDay
        if (_tmpTargetDay == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTargetDay)
        }
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.horizon)
        // Placeholder 10 is the WHERE id, so it must stay the last bind to line up with the
        // statement.
        statement.bindLong(10, entity.id)
      }
    }
    this.__updateAdapterOfHabitEntity = object : EntityDeleteOrUpdateAdapter<HabitEntity>() {
      // Habit update follows the goal pattern: all ten columns are set, then the id is repeated
      // for the WHERE clause as placeholder 11.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `habits` SET `id` = ?,`category` = ?,`name` = ?,`scheduleType` = ?,`weekdays` = ?,`timesPerWeek` = ?,`createdDay` = ?,`createdAt` = ?,`archived` = ?,`cue` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: HabitEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.scheduleType)
        statement.bindLong(5, entity.weekdays.toLong())
        statement.bindLong(6, entity.timesPerWeek.toLong())
        statement.bindText(7, entity.createdDay)
        statement.bindLong(8, entity.createdAt)
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.cue)
        // The WHERE id comes from the same entity, so the update cannot move a habit to a
        // different id.
        statement.bindLong(11, entity.id)
      }
    }
    // Room's upsert adapter runs the INSERT below first and, when it fails on a unique or primary
    // key conflict, runs the UPDATE instead. The existing row is therefore updated in place rather
    // than deleted and reinserted as OR REPLACE would do.
    this.__upsertAdapterOfHabitEntryEntity = EntityUpsertAdapter<HabitEntryEntity>(object :
        EntityInsertAdapter<HabitEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `habit_entries` (`habitId`,`localDay`,`state`,`timezone`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HabitEntryEntity) {
        statement.bindLong(1, entity.habitId)
        statement.bindText(2, entity.localDay)
        statement.bindText(3, entity.state)
        statement.bindText(4, entity.timezone)
        statement.bindLong(5, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<HabitEntryEntity>() {
      // Matches the stored row on habitId and localDay. Because one entity fills both SET and
      // WHERE, the key columns are rewritten with the values they already hold.
      protected override fun createQuery(): String =
          "UPDATE `habit_entries` SET `habitId` = ?,`localDay` = ?,`state` = ?,`timezone` = ?,`updatedAt` = ? WHERE `habitId` = ? AND `localDay` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: HabitEntryEntity) {
        statement.bindLong(1, entity.habitId)
        statement.bindText(2, entity.localDay)
        statement.bindText(3, entity.state)
        statement.bindText(4, entity.timezone)
        statement.bindLong(5, entity.updatedAt)
        // Placeholders 6 and 7 repeat the key for the WHERE clause; for example, an entity with
        // habitId 7 and localDay d updates only the row keyed (7, d).
        statement.bindLong(6, entity.habitId)
        statement.bindText(7, entity.localDay)
      }
    })
    // Same insert-then-update scheme as entries, keyed on area alone.
    this.__upsertAdapterOfSteadyingPlanEntity = EntityUpsertAdapter<SteadyingPlanEntity>(object :
        EntityInsertAdapter<SteadyingPlanEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `steadying_plans` (`area`,`notice`,`action`,`talkTo`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SteadyingPlanEntity) {
        statement.bindText(1, entity.area)
        statement.bindText(2, entity.notice)
        statement.bindText(3, entity.action)
        statement.bindText(4, entity.talkTo)
        statement.bindLong(5, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SteadyingPlanEntity>() {
      // Rewrites all plan fields for the row whose area matches; a plan for a different area is
      // never touched.
      protected override fun createQuery(): String =
          "UPDATE `steadying_plans` SET `area` = ?,`notice` = ?,`action` = ?,`talkTo` = ?,`updatedAt` = ? WHERE `area` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SteadyingPlanEntity) {
        statement.bindText(1, entity.area)
        statement.bindText(2, entity.notice)
        statement.bindText(3, entity.action)
        statement.bindText(4, entity.talkTo)
        statement.bindLong(5, entity.updatedAt)
        // Placeholder 6 repeats area for the WHERE clause, after the five SET values.
        statement.bindText(6, entity.area)
      }
    })
  }

  /**
   * Runs in a write transaction and returns the stored row id. That is the id SQLite chose when
   * the entity's id was 0, or the given id otherwise, including when OR REPLACE overwrote an
   * existing goal.
   */
  public override suspend fun insertGoal(entity: GoalEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfGoalEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns the new habit's row id. A nonzero id that already exists makes the OR ABORT insert
   * throw, and the transaction is rolled back.
   */
  public override suspend fun insertHabit(entity: HabitEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfHabitEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns the new reflection's row id, assigned by SQLite when the entity's id is 0.
   */
  public override suspend fun insertReflection(entity: ReflectionEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReflectionEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns the new note's row id; as with the other auto-id inserts, an id of 0 lets SQLite
   * choose it.
   */
  public override suspend fun insertNote(entity: AreaNoteEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAreaNoteEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Room's insertAndReturnId reports -1 when no row changed. So this returns -1 when OR IGNORE
   * skipped an existing entry, and otherwise the new row's rowid, letting a caller tell from the
   * result whether anything was written.
   */
  public override suspend fun insertEntryIfAbsent(entity: HabitEntryEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfHabitEntryEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns -1 when a plan for the same area already existed and nothing was written, otherwise
   * the rowid of the newly inserted plan.
   */
  public override suspend fun insertPlanIfAbsent(entity: SteadyingPlanEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSteadyingPlanEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Deletes in a write transaction. The row count from handle is dropped, so a caller can't tell
   * from the result whether a goal matched.
   */
  public override suspend fun deleteGoal(entity: GoalEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfGoalEntity.handle(_connection, entity)
  }

  /**
   * Overwrites the goal with the same id. A goal that doesn't exist is not created, and the call
   * still returns normally.
   */
  public override suspend fun updateGoal(entity: GoalEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfGoalEntity.handle(_connection, entity)
  }

  /**
   * Can flip archived to true; observeHabits then drops the habit from its list, while getHabit
   * and allHabits still return it.
   */
  public override suspend fun updateHabit(entity: HabitEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfHabitEntity.handle(_connection, entity)
  }

  /**
   * Creates the entry for its habitId and localDay or overwrites the stored one, unlike
   * insertEntryIfAbsent, which keeps the stored row.
   */
  public override suspend fun upsertEntry(entity: HabitEntryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfHabitEntryEntity.upsert(_connection, entity)
  }

  /**
   * Creates or overwrites the plan for the entity's area in one write transaction.
   */
  public override suspend fun upsertPlan(entity: SteadyingPlanEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfSteadyingPlanEntity.upsert(_connection, entity)
  }

  /**
   * The Flow re-runs the whole query and emits a fresh full list whenever Room reports a write to
   * goals. Goals with equal createdAt come out in no fixed order here, whereas allGoals breaks
   * such ties by id.
   */
  public override fun observeGoals(): Flow<List<GoalEntity>> {
    val _sql: String = "SELECT * FROM goals ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is prepared inside the block, so each re-run gets its own and closes it in
      // finally, even if a column lookup or row read throws.
      try {
        // Columns are found by name once per run, so their position in the table doesn't matter; a
        // column missing from the result throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfTargetDay: Int = getColumnIndexOrThrow(_stmt, "targetDay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfHorizon: Int = getColumnIndexOrThrow(_stmt, "horizon")
        val _result: MutableList<GoalEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: GoalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          // targetDay is tested for NULL before it is read, so a goal stored without one comes
          // back with null.
          val _tmpTargetDay: String?
          if (_stmt.isNull(_columnIndexOfTargetDay)) {
            _tmpTargetDay = null
          } else {
            _tmpTargetDay = _stmt.getText(_columnIndexOfTargetDay)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpHorizon: String
          _tmpHorizon = _stmt.getText(_columnIndexOfHorizon)
          // Constructor arguments are positional, so their order must match the parameter order of
          // GoalEntity.
          _item =
              GoalEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpWhy,_tmpTargetDay,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpHorizon)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads on a read-only connection with no transaction. Since the delete and update adapters key
   * goals by id, at most one row can match; the result is that goal, or null for an unknown id.
   */
  public override suspend fun getGoal(id: Long): GoalEntity? {
    val _sql: String = "SELECT * FROM goals WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfTargetDay: Int = getColumnIndexOrThrow(_stmt, "targetDay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfHorizon: Int = getColumnIndexOrThrow(_stmt, "horizon")
        val _result: GoalEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpTargetDay: String?
          if (_stmt.isNull(_columnIndexOfTargetDay)) {
            _tmpTargetDay = null
          } else {
            _tmpTargetDay = _stmt.getText(_columnIndexOfTargetDay)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpHorizon: String
          _tmpHorizon = _stmt.getText(_columnIndexOfHorizon)
          _result =
              GoalEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpWhy,_tmpTargetDay,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpHorizon)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No archived filter is applied, so archived habits are returned too; the result is null only
   * when no habit has this id.
   */
  public override suspend fun getHabit(id: Long): HabitEntity? {
    val _sql: String = "SELECT * FROM habits WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimesPerWeek: Int = getColumnIndexOrThrow(_stmt, "timesPerWeek")
        val _columnIndexOfCreatedDay: Int = getColumnIndexOrThrow(_stmt, "createdDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfCue: Int = getColumnIndexOrThrow(_stmt, "cue")
        val _result: HabitEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpWeekdays: Int
          // Stored integers are read as Long and narrowed to Int, the reverse of the widening done
          // on write.
          _tmpWeekdays = _stmt.getLong(_columnIndexOfWeekdays).toInt()
          val _tmpTimesPerWeek: Int
          _tmpTimesPerWeek = _stmt.getLong(_columnIndexOfTimesPerWeek).toInt()
          val _tmpCreatedDay: String
          _tmpCreatedDay = _stmt.getText(_columnIndexOfCreatedDay)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpCue: String
          _tmpCue = _stmt.getText(_columnIndexOfCue)
          _result =
              HabitEntity(_tmpId,_tmpCategory,_tmpName,_tmpScheduleType,_tmpWeekdays,_tmpTimesPerWeek,_tmpCreatedDay,_tmpCreatedAt,_tmpArchived,_tmpCue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * localDay is compared as text, so localDay >= fromDay picks a day range only if the stored day
   * strings sort in the same order as the days they name. There is no ORDER BY, so row order isn't
   * guaranteed.
   */
  public override suspend fun entriesFor(habitId: Long, fromDay: String): List<HabitEntryEntity> {
    val _sql: String = "SELECT * FROM habit_entries WHERE habitId = ? AND localDay >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, habitId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromDay)
        val _columnIndexOfHabitId: Int = getColumnIndexOrThrow(_stmt, "habitId")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<HabitEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntryEntity
          val _tmpHabitId: Long
          _tmpHabitId = _stmt.getLong(_columnIndexOfHabitId)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              HabitEntryEntity(_tmpHabitId,_tmpLocalDay,_tmpState,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both bounds are inclusive and every habit's entries are included. If fromDay sorts after
   * toDay, no row can satisfy both conditions and the list is empty.
   */
  public override suspend fun entriesBetween(fromDay: String, toDay: String):
      List<HabitEntryEntity> {
    val _sql: String = "SELECT * FROM habit_entries WHERE localDay >= ? AND localDay <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // fromDay fills the lower bound and toDay the upper; swapping these binds would return an
        // empty list for any ordinary range.
        _stmt.bindText(_argIndex, fromDay)
        _argIndex = 2
        _stmt.bindText(_argIndex, toDay)
        val _columnIndexOfHabitId: Int = getColumnIndexOrThrow(_stmt, "habitId")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<HabitEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntryEntity
          val _tmpHabitId: Long
          _tmpHabitId = _stmt.getLong(_columnIndexOfHabitId)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              HabitEntryEntity(_tmpHabitId,_tmpLocalDay,_tmpState,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows with archived = 0 are listed, oldest first, so archiving a habit through updateHabit
   * removes it from the next emission.
   */
  public override fun observeHabits(): Flow<List<HabitEntity>> {
    val _sql: String = "SELECT * FROM habits WHERE archived = 0 ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("habits")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimesPerWeek: Int = getColumnIndexOrThrow(_stmt, "timesPerWeek")
        val _columnIndexOfCreatedDay: Int = getColumnIndexOrThrow(_stmt, "createdDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfCue: Int = getColumnIndexOrThrow(_stmt, "cue")
        val _result: MutableList<HabitEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpWeekdays: Int
          _tmpWeekdays = _stmt.getLong(_columnIndexOfWeekdays).toInt()
          val _tmpTimesPerWeek: Int
          _tmpTimesPerWeek = _stmt.getLong(_columnIndexOfTimesPerWeek).toInt()
          val _tmpCreatedDay: String
          _tmpCreatedDay = _stmt.getText(_columnIndexOfCreatedDay)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpCue: String
          _tmpCue = _stmt.getText(_columnIndexOfCue)
          _item =
              HabitEntity(_tmpId,_tmpCategory,_tmpName,_tmpScheduleType,_tmpWeekdays,_tmpTimesPerWeek,_tmpCreatedDay,_tmpCreatedAt,_tmpArchived,_tmpCue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * fromDay is fixed when the Flow is created. Room tracks changes per table, so a write to any
   * habit_entries row, even one dated before fromDay, makes the query run again and emit.
   */
  public override fun observeEntriesSince(fromDay: String): Flow<List<HabitEntryEntity>> {
    val _sql: String = "SELECT * FROM habit_entries WHERE localDay >= ?"
    return createFlow(__db, false, arrayOf("habit_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fromDay)
        val _columnIndexOfHabitId: Int = getColumnIndexOrThrow(_stmt, "habitId")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<HabitEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntryEntity
          val _tmpHabitId: Long
          _tmpHabitId = _stmt.getLong(_columnIndexOfHabitId)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              HabitEntryEntity(_tmpHabitId,_tmpLocalDay,_tmpState,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one category's reflections, newest first, by exact text match on category, and emits
   * again after any write to the reflections table.
   */
  public override fun observeReflections(category: String): Flow<List<ReflectionEntity>> {
    val _sql: String =
        "SELECT * FROM reflections WHERE category = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("reflections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReflectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ReflectionEntity(_tmpId,_tmpCategory,_tmpPrompt,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one area's notes, newest first; only an exact area match is returned.
   */
  public override fun observeNotes(area: String): Flow<List<AreaNoteEntity>> {
    val _sql: String = "SELECT * FROM area_notes WHERE area = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("area_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, area)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AreaNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AreaNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AreaNoteEntity(_tmpId,_tmpArea,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no plan exists for the area, and emits a new value after any write to
   * steadying_plans, such as upsertPlan or deletePlan.
   */
  public override fun observePlan(area: String): Flow<SteadyingPlanEntity?> {
    val _sql: String = "SELECT * FROM steadying_plans WHERE area = ?"
    return createFlow(__db, false, arrayOf("steadying_plans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, area)
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTalkTo: Int = getColumnIndexOrThrow(_stmt, "talkTo")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SteadyingPlanEntity?
        if (_stmt.step()) {
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpNotice: String
          _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTalkTo: String
          _tmpTalkTo = _stmt.getText(_columnIndexOfTalkTo)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              SteadyingPlanEntity(_tmpArea,_tmpNotice,_tmpAction,_tmpTalkTo,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot rather than a Flow. Ties on createdAt are broken by id, so two goals with
   * the same createdAt and ids 4 and 9 always come out as 4 then 9.
   */
  public override suspend fun allGoals(): List<GoalEntity> {
    val _sql: String = "SELECT * FROM goals ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfTargetDay: Int = getColumnIndexOrThrow(_stmt, "targetDay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfHorizon: Int = getColumnIndexOrThrow(_stmt, "horizon")
        val _result: MutableList<GoalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GoalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpTargetDay: String?
          if (_stmt.isNull(_columnIndexOfTargetDay)) {
            _tmpTargetDay = null
          } else {
            _tmpTargetDay = _stmt.getText(_columnIndexOfTargetDay)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpHorizon: String
          _tmpHorizon = _stmt.getText(_columnIndexOfHorizon)
          _item =
              GoalEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpWhy,_tmpTargetDay,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpHorizon)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike observeHabits, this includes archived habits, sorted by createdAt and then id.
   */
  public override suspend fun allHabits(): List<HabitEntity> {
    val _sql: String = "SELECT * FROM habits ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimesPerWeek: Int = getColumnIndexOrThrow(_stmt, "timesPerWeek")
        val _columnIndexOfCreatedDay: Int = getColumnIndexOrThrow(_stmt, "createdDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfCue: Int = getColumnIndexOrThrow(_stmt, "cue")
        val _result: MutableList<HabitEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpWeekdays: Int
          _tmpWeekdays = _stmt.getLong(_columnIndexOfWeekdays).toInt()
          val _tmpTimesPerWeek: Int
          _tmpTimesPerWeek = _stmt.getLong(_columnIndexOfTimesPerWeek).toInt()
          val _tmpCreatedDay: String
          _tmpCreatedDay = _stmt.getText(_columnIndexOfCreatedDay)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpCue: String
          _tmpCue = _stmt.getText(_columnIndexOfCue)
          _item =
              HabitEntity(_tmpId,_tmpCategory,_tmpName,_tmpScheduleType,_tmpWeekdays,_tmpTimesPerWeek,_tmpCreatedDay,_tmpCreatedAt,_tmpArchived,_tmpCue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by localDay as text, then by habitId within a day, across all habits.
   */
  public override suspend fun allEntries(): List<HabitEntryEntity> {
    val _sql: String = "SELECT * FROM habit_entries ORDER BY localDay, habitId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfHabitId: Int = getColumnIndexOrThrow(_stmt, "habitId")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<HabitEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitEntryEntity
          val _tmpHabitId: Long
          _tmpHabitId = _stmt.getLong(_columnIndexOfHabitId)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              HabitEntryEntity(_tmpHabitId,_tmpLocalDay,_tmpState,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first with id as tie-break, whereas observeReflections returns one category newest
   * first.
   */
  public override suspend fun allReflections(): List<ReflectionEntity> {
    val _sql: String = "SELECT * FROM reflections ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReflectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ReflectionEntity(_tmpId,_tmpCategory,_tmpPrompt,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every area's notes, oldest first, with id deciding ties.
   */
  public override suspend fun allNotes(): List<AreaNoteEntity> {
    val _sql: String = "SELECT * FROM area_notes ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AreaNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AreaNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AreaNoteEntity(_tmpId,_tmpArea,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One row per stored plan, sorted by area text.
   */
  public override suspend fun allPlans(): List<SteadyingPlanEntity> {
    val _sql: String = "SELECT * FROM steadying_plans ORDER BY area"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTalkTo: Int = getColumnIndexOrThrow(_stmt, "talkTo")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SteadyingPlanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SteadyingPlanEntity
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpNotice: String
          _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTalkTo: String
          _tmpTalkTo = _stmt.getText(_columnIndexOfTalkTo)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              SteadyingPlanEntity(_tmpArea,_tmpNotice,_tmpAction,_tmpTalkTo,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement touches only the habits table, so entries recorded for the habit are left in
   * place; deleteEntriesFor removes those by habitId.
   */
  public override suspend fun deleteHabit(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM habits WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step() executes the DELETE; no rows come back, and an unknown id simply deletes
      // nothing.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every entry for the habit across all days in one statement; a habit with no entries is
   * a no-op.
   */
  public override suspend fun deleteEntriesFor(habitId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM habit_entries WHERE habitId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, habitId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the single entry keyed by habit and day. Afterwards, insertEntryIfAbsent for the same
   * pair writes a new row instead of returning -1.
   */
  public override suspend fun clearEntry(habitId: Long, day: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM habit_entries WHERE habitId = ? AND localDay = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, habitId)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one reflection by id; an unknown id changes nothing and raises no error.
   */
  public override suspend fun deleteReflection(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM reflections WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one note by id, with the same no-op result for an unknown id.
   */
  public override suspend fun deleteNote(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM area_notes WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the plan for an area; observePlan for that area then emits null.
   */
  public override suspend fun deletePlan(area: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM steadying_plans WHERE area = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, area)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every field maps directly to an integer, text or 0/1 value, so no
   * type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
