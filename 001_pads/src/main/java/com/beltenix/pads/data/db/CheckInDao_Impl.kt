/*
 * Stores and reads per-day check-in rows in the SQLite table checkins through Room, converting
 * each row to and from CheckInEntity by column name. There are two write paths. insertIfAbsent
 * leaves an existing row untouched, while upsert inserts and falls back to an UPDATE keyed on
 * localDay. observe and observeSince return Flows that run their query again whenever checkins is
 * written. get, between and all run their query once. Writes run inside a transaction, and the
 * one-shot reads use a read-only connection without one.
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
 * Implements CheckInDao against the given database. The three fields below are assigned once in
 * init and shared by every method, so each call only opens a connection and binds values.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CheckInDao_Impl(
  __db: RoomDatabase,
) : CheckInDao {
  /**
   * Database that every method opens its connection from, whether through performSuspending or
   * createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Its INSERT OR IGNORE makes SQLite skip a row whose insert would break a constraint, instead of
   * raising an error.
   */
  private val __insertAdapterOfCheckInEntity: EntityInsertAdapter<CheckInEntity>

  /**
   * Pairs a plain INSERT with an UPDATE. When the insert fails on a unique constraint, the update
   * runs with the same entity instead.
   */
  private val __upsertAdapterOfCheckInEntity: EntityUpsertAdapter<CheckInEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCheckInEntity = object : EntityInsertAdapter<CheckInEntity>() {
      // Column list order fixes the parameter positions that bind must follow.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `checkins` (`localDay`,`mood`,`energy`,`tags`,`note`,`timezone`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CheckInEntity) {
        // Parameters are 1-based and match the INSERT column list: localDay is 1, mood 2, energy
        // 3, tags 4, note 5, timezone 6, updatedAt 7.
        statement.bindText(1, entity.localDay)
        statement.bindText(2, entity.mood)
        val _tmpEnergy: String? = entity.energy
        // energy is the only nullable field. It is written as SQL NULL, which is why every read
        // checks isNull before calling getText on it.
        if (_tmpEnergy == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEnergy)
        }
        statement.bindText(4, entity.tags)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.timezone)
        statement.bindLong(7, entity.updatedAt)
      }
    }
    this.__upsertAdapterOfCheckInEntity = EntityUpsertAdapter<CheckInEntity>(object :
        EntityInsertAdapter<CheckInEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `checkins` (`localDay`,`mood`,`energy`,`tags`,`note`,`timezone`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CheckInEntity) {
        // Same bindings as the insert-if-absent adapter, but a conflict here raises an error,
        // which the upsert adapter catches to switch to the update.
        statement.bindText(1, entity.localDay)
        statement.bindText(2, entity.mood)
        val _tmpEnergy: String? = entity.energy
        if (_tmpEnergy == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEnergy)
        }
        statement.bindText(4, entity.tags)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.timezone)
        statement.bindLong(7, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<CheckInEntity>() {
      // The UPDATE matches the existing row only by localDay, so every other column is overwritten
      // from the entity.
      protected override fun createQuery(): String = "UPDATE `checkins` SET `localDay` = ?,`mood` = ?,`energy` = ?,`tags` = ?,`note` = ?,`timezone` = ?,`updatedAt` = ? WHERE `localDay` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CheckInEntity) {
        statement.bindText(1, entity.localDay)
        statement.bindText(2, entity.mood)
        val _tmpEnergy: String? = entity.energy
        if (_tmpEnergy == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEnergy)
        }
        statement.bindText(4, entity.tags)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.timezone)
        statement.bindLong(7, entity.updatedAt)
        // localDay is bound twice: position 1 sets the column to its own value and position 8
        // selects the row. An upsert therefore never moves data to another day.
        statement.bindText(8, entity.localDay)
      }
    })
  }

  /**
   * Returns the new row id, or -1 when OR IGNORE skipped the row, so a caller can tell "created"
   * from "already present". The arguments false and true mean a writable connection inside a
   * transaction.
   */
  public override suspend fun insertIfAbsent(entity: CheckInEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCheckInEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The insert is tried first, and only a conflict triggers the update. On that path all columns,
   * including updatedAt, take the entity's values.
   */
  public override suspend fun upsert(entity: CheckInEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCheckInEntity.upsert(_connection, entity)
  }

  /**
   * Emits the row for day, or null when none exists. It emits again after any write to checkins,
   * even one for a different day, because change tracking here is per table, not per row.
   */
  public override fun observe(day: String): Flow<CheckInEntity?> {
    val _sql: String = "SELECT * FROM checkins WHERE localDay = ?"
    return createFlow(__db, false, arrayOf("checkins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        // Columns are found by name because the query uses SELECT *, so the table's column order
        // does not matter. A missing column throws instead of being read from the wrong position.
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergy: Int = getColumnIndexOrThrow(_stmt, "energy")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CheckInEntity?
        if (_stmt.step()) {
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergy: String?
          if (_stmt.isNull(_columnIndexOfEnergy)) {
            _tmpEnergy = null
          } else {
            _tmpEnergy = _stmt.getText(_columnIndexOfEnergy)
          }
          val _tmpTags: String
          // Apart from energy, columns are read with getText without a null check, so they are
          // expected to be non-null in the table.
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CheckInEntity(_tmpLocalDay,_tmpMood,_tmpEnergy,_tmpTags,_tmpNote,_tmpTimezone,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSince(fromDay: String): Flow<List<CheckInEntity>> {
    // The >= and ORDER BY compare localDay as text, character by character. Results are
    // chronological only if day strings have a fixed width with the largest unit first. For
    // example, "9" sorts after "10".
    val _sql: String = "SELECT * FROM checkins WHERE localDay >= ? ORDER BY localDay"
    return createFlow(__db, false, arrayOf("checkins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fromDay)
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergy: Int = getColumnIndexOrThrow(_stmt, "energy")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CheckInEntity> = mutableListOf()
        // Collects every matching row in query order. No match gives an empty list, never null.
        while (_stmt.step()) {
          val _item: CheckInEntity
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergy: String?
          if (_stmt.isNull(_columnIndexOfEnergy)) {
            _tmpEnergy = null
          } else {
            _tmpEnergy = _stmt.getText(_columnIndexOfEnergy)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CheckInEntity(_tmpLocalDay,_tmpMood,_tmpEnergy,_tmpTags,_tmpNote,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(day: String): CheckInEntity? {
    val _sql: String = "SELECT * FROM checkins WHERE localDay = ?"
    // The arguments true and false mean a read-only connection without a transaction. The result
    // is a single snapshot and does not follow later writes, unlike observe.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergy: Int = getColumnIndexOrThrow(_stmt, "energy")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CheckInEntity?
        if (_stmt.step()) {
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergy: String?
          if (_stmt.isNull(_columnIndexOfEnergy)) {
            _tmpEnergy = null
          } else {
            _tmpEnergy = _stmt.getText(_columnIndexOfEnergy)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CheckInEntity(_tmpLocalDay,_tmpMood,_tmpEnergy,_tmpTags,_tmpNote,_tmpTimezone,_tmpUpdatedAt)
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
   * Both bounds are inclusive and compared as text, like observeSince. If fromDay sorts after
   * toDay, no row can match and the list is empty.
   */
  public override suspend fun between(fromDay: String, toDay: String): List<CheckInEntity> {
    val _sql: String = "SELECT * FROM checkins WHERE localDay >= ? AND localDay <= ? ORDER BY localDay"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fromDay)
        // The second placeholder takes toDay. Swapping these two binds would invert the range and
        // usually return nothing.
        _argIndex = 2
        _stmt.bindText(_argIndex, toDay)
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergy: Int = getColumnIndexOrThrow(_stmt, "energy")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CheckInEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckInEntity
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergy: String?
          if (_stmt.isNull(_columnIndexOfEnergy)) {
            _tmpEnergy = null
          } else {
            _tmpEnergy = _stmt.getText(_columnIndexOfEnergy)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CheckInEntity(_tmpLocalDay,_tmpMood,_tmpEnergy,_tmpTags,_tmpNote,_tmpTimezone,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<CheckInEntity> {
    // Has no parameters and loads the whole table into memory in localDay order, so its cost grows
    // with the number of stored days.
    val _sql: String = "SELECT * FROM checkins ORDER BY localDay"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergy: Int = getColumnIndexOrThrow(_stmt, "energy")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CheckInEntity> = mutableListOf()
        // Each step builds one CheckInEntity. The constructor arguments follow the same field
        // order the insert adapters bind.
        while (_stmt.step()) {
          val _item: CheckInEntity
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergy: String?
          if (_stmt.isNull(_columnIndexOfEnergy)) {
            _tmpEnergy = null
          } else {
            _tmpEnergy = _stmt.getText(_columnIndexOfEnergy)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CheckInEntity(_tmpLocalDay,_tmpMood,_tmpEnergy,_tmpTags,_tmpNote,_tmpTimezone,_tmpUpdatedAt)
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
     * Returns an empty list because every column is read and written directly as text or a long,
     * with no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
