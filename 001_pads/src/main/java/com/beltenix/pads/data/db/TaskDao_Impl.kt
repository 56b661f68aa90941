/*
 * Maps TaskEntity rows of the tasks table to and from SQLite for TaskDao callers. Three statement
 * adapters are built once in init and handle insert, update and delete; performSuspending runs
 * each of them as a write inside a transaction. The one-shot reads run read-only and without a
 * transaction. The observe methods instead give their query block to createFlow, which reruns it
 * and emits a fresh list after each write to the tasks table. Each full-row reader looks up the
 * eleven columns by name, steps the statement, rebuilds a TaskEntity with NULL columns turned into
 * Kotlin null, and closes the statement in a finally block.
 */
package com.beltenix.pads.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TaskDao over one RoomDatabase. A zero id goes in as NULL through nullif, so SQLite
 * assigns the next id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TaskDao_Impl(
  __db: RoomDatabase,
) : TaskDao {
  /**
   * Every method here uses this database: performSuspending takes a connection from it, and
   * createFlow also learns from it when the tasks table changes.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert call; its bind must fill the eleven
   * placeholders in the same order as the column list in its query.
   */
  private val __insertAdapterOfTaskEntity: EntityInsertAdapter<TaskEntity>

  /**
   * Deletes by primary key alone, so only the id of the entity passed in matters.
   */
  private val __deleteAdapterOfTaskEntity: EntityDeleteOrUpdateAdapter<TaskEntity>

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfTaskEntity: EntityDeleteOrUpdateAdapter<TaskEntity>
  init {
    this.__db = __db
    // OR ABORT makes a constraint violation fail this statement with an exception, instead of
    // replacing or skipping the row.
    this.__insertAdapterOfTaskEntity = object : EntityInsertAdapter<TaskEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `tasks` (`id`,`title`,`details`,`tag`,`state`,`dueDay`,`threeDay`,`threeOrder`,`createdAt`,`updatedAt`,`completedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.details)
        statement.bindText(4, entity.tag)
        statement.bindText(5, entity.state)
        // dueDay, threeDay and completedAt are the only nullable fields, so each gets an explicit
        // bindNull when absent; the other fields bind directly.
        val _tmpDueDay: String? = entity.dueDay
        if (_tmpDueDay == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDueDay)
        }
        val _tmpThreeDay: String? = entity.threeDay
        if (_tmpThreeDay == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpThreeDay)
        }
        // threeOrder is an Int widened to Long for binding, and every reader below narrows it back
        // with toInt.
        statement.bindLong(8, entity.threeOrder.toLong())
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpCompletedAt)
        }
      }
    }
    this.__deleteAdapterOfTaskEntity = object : EntityDeleteOrUpdateAdapter<TaskEntity>() {
      // If no row has this id, the statement changes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `tasks` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfTaskEntity = object : EntityDeleteOrUpdateAdapter<TaskEntity>() {
      // The SET list writes all eleven columns, id included, from the same bind order the insert
      // adapter uses, with placeholder 12 added for the WHERE clause.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `tasks` SET `id` = ?,`title` = ?,`details` = ?,`tag` = ?,`state` = ?,`dueDay` = ?,`threeDay` = ?,`threeOrder` = ?,`createdAt` = ?,`updatedAt` = ?,`completedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.details)
        statement.bindText(4, entity.tag)
        statement.bindText(5, entity.state)
        val _tmpDueDay: String? = entity.dueDay
        if (_tmpDueDay == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDueDay)
        }
        val _tmpThreeDay: String? = entity.threeDay
        if (_tmpThreeDay == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpThreeDay)
        }
        statement.bindLong(8, entity.threeOrder.toLong())
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpCompletedAt)
        }
        // Placeholder 12 is the entity's own id, which also goes into SET at placeholder 1, so
        // update never moves a row to a different id.
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true), and returns the id SQLite
   * stored for the new row.
   */
  public override suspend fun insert(entity: TaskEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfTaskEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * handle returns the number of rows changed, and this method drops it, so callers cannot tell
   * whether any row matched the entity's id.
   */
  public override suspend fun update(entity: TaskEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfTaskEntity.handle(_connection, entity)
  }

  /**
   * Uses the same write transaction setup as insert. Deleting a row that is already gone completes
   * without error.
   */
  public override suspend fun delete(entity: TaskEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfTaskEntity.handle(_connection, entity)
  }

  /**
   * Rows sort into three groups by state: anything other than DONE or ARCHIVED gets 0, DONE gets 1
   * and ARCHIVED gets 2. Within a group, (dueDay IS NULL) is 0 for dated rows and 1 for undated
   * ones, so dated tasks come first, ordered by dueDay as text; ties go to the newest createdAt.
   * Example: an open undated task sorts after an open dated task but before any DONE task.
   */
  public override fun observeAll(): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks ORDER BY CASE state WHEN 'DONE' THEN 1 WHEN 'ARCHIVED' THEN 2 ELSE 0 END, (dueDay IS NULL), dueDay, createdAt DESC"
    // createFlow watches only the tasks table, reruns this block after each change to it and emits
    // the new list. The false argument means the query runs without a surrounding transaction.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each run resolves the indexes by name once, before stepping. getColumnIndexOrThrow
        // throws if the result set lacks a column, which ends the flow with that exception.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // step advances one row and returns false after the last one, so an empty table gives an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // Nullable columns test isNull first so that a NULL becomes Kotlin null; non-null
          // columns such as title are read without a check.
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          // The column is read as a 64-bit integer; toInt keeps the low 32 bits, which returns the
          // original value for anything bound from an Int.
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          // Arguments are passed by position, so this call has to follow TaskEntity's constructor
          // parameter order whenever fields are added or moved.
          _item =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a lookup or read throws;
        // each rerun prepares a new statement.
        _stmt.close()
      }
    }
  }

  /**
   * Lists the tasks whose threeDay equals day exactly, keeping DONE ones and leaving out ARCHIVED
   * ones. They are ordered by threeOrder, and id breaks ties so that equal threeOrder values still
   * come out in a fixed order. A NULL threeDay never equals day, so tasks without one are not
   * listed.
   */
  public override fun observeThree(day: String): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks WHERE threeDay = ? AND state != 'ARCHIVED' ORDER BY threeOrder, id"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // day is bound again on every rerun because each run prepares a fresh statement.
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): TaskEntity? {
    val _sql: String = "SELECT * FROM tasks WHERE id = ?"
    // Runs read-only (true) and without a transaction (false), which is the same setup every
    // one-shot query below uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _result =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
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
   * Counts the same rows observeThree would list for day, with the same WHERE clause, but as a
   * single number computed once.
   */
  public override suspend fun countThree(day: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM tasks WHERE threeDay = ? AND state != 'ARCHIVED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        val _result: Int
        // COUNT(*) without GROUP BY yields exactly one row, even when nothing matches, so the 0
        // branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Index 0 is the single COUNT column of the result.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COLLATE NOCASE ignores case only for ASCII letters, so "Buy Milk" finds "buy milk" but
   * accented letters must match exactly. DONE and ARCHIVED rows are skipped. Among several open
   * matches, the newest createdAt wins through ORDER BY with LIMIT 1.
   */
  public override suspend fun findOpenByTitle(title: String): TaskEntity? {
    val _sql: String = "SELECT * FROM tasks WHERE title = ? COLLATE NOCASE AND state NOT IN ('DONE', 'ARCHIVED') ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        // LIMIT 1 returns at most one row, so a single step decides between a task and null.
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _result =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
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
   * Emits tasks that have a threeDay and whose completedAt is at or after fromMillis, bound
   * included. State is not checked, so an ARCHIVED task that still holds a completedAt is listed.
   * The query has no ORDER BY, so list order is whatever SQLite returns.
   */
  public override fun observeCompletedThreeSince(fromMillis: Long): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks WHERE threeDay IS NOT NULL AND completedAt IS NOT NULL AND completedAt >= ?"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // completedAt is compared as a raw integer, so fromMillis must use the same scale as the
        // values stored in that column.
        _stmt.bindLong(_argIndex, fromMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows whose threeDay lies between fromDay and toDay, both ends included and compared as
   * text, and whose completedAt is set; state is not checked. If fromDay sorts after toDay, no row
   * can meet both bounds and the count is 0.
   */
  public override suspend fun countThreeDoneBetween(fromDay: String, toDay: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM tasks WHERE threeDay IS NOT NULL AND threeDay >= ? AND threeDay <= ? AND completedAt IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are numbered from 1 in SQL order: fromDay fills the lower bound and toDay
        // fills the upper one.
        _stmt.bindText(_argIndex, fromDay)
        _argIndex = 2
        _stmt.bindText(_argIndex, toDay)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every task in creation order, ignoring state and due day; id breaks ties
   * between equal createdAt values so repeated calls return the same order.
   */
  public override suspend fun all(): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfThreeDay: Int = getColumnIndexOrThrow(_stmt, "threeDay")
        val _columnIndexOfThreeOrder: Int = getColumnIndexOrThrow(_stmt, "threeOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDueDay: String?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getText(_columnIndexOfDueDay)
          }
          val _tmpThreeDay: String?
          if (_stmt.isNull(_columnIndexOfThreeDay)) {
            _tmpThreeDay = null
          } else {
            _tmpThreeDay = _stmt.getText(_columnIndexOfThreeDay)
          }
          val _tmpThreeOrder: Int
          _tmpThreeOrder = _stmt.getLong(_columnIndexOfThreeOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item =
              TaskEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpTag,_tmpState,_tmpDueDay,_tmpThreeDay,_tmpThreeOrder,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every TaskEntity field binds as a plain text or integer value,
     * so no type converter takes part.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
