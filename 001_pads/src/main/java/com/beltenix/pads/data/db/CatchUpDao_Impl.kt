/*
 * Stores and reads catch-up notes in the catch_ups table of one RoomDatabase, turning each
 * CatchUpEntity into ten bound columns and each result row back into an entity. The init block
 * builds the insert, update and delete adapters once, and each write method runs its adapter
 * through performSuspending on a writable connection inside a transaction. get and all prepare
 * their SELECT on each call over a read-only connection. observeAll returns a Flow from createFlow
 * that runs the newest-first query again whenever catch_ups is reported as changed. Binds must
 * follow the column order written in each SQL string, while the readers find columns by name.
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
 * Implements CatchUpDao over one RoomDatabase. A zero id goes in as NULL through nullif, so SQLite
 * assigns the next id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CatchUpDao_Impl(
  __db: RoomDatabase,
) : CatchUpDao {
  /**
   * Database handle used by every method; it supplies the connections that performSuspending and
   * createFlow pass into the blocks below.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on every insert call; it owns the INSERT text and the order in
   * which entity fields fill its ten placeholders.
   */
  private val __insertAdapterOfCatchUpEntity: EntityInsertAdapter<CatchUpEntity>

  /**
   * Matches rows on id alone, so the other fields of the entity passed to delete do not affect
   * which row is removed.
   */
  private val __deleteAdapterOfCatchUpEntity: EntityDeleteOrUpdateAdapter<CatchUpEntity>

  /**
   * Binds eleven values: the ten columns in SET order, then the id again for the WHERE clause.
   */
  private val __updateAdapterOfCatchUpEntity: EntityDeleteOrUpdateAdapter<CatchUpEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCatchUpEntity = object : EntityInsertAdapter<CatchUpEntity>() {
      // Under OR ABORT, a constraint failure such as reusing an id that is already stored ends the
      // statement with an error and leaves the existing row as it was, so insert throws instead of
      // overwriting.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `catch_ups` (`id`,`contactId`,`contactName`,`goingWell`,`onMyMind`,`talkAbout`,`tryNext`,`goals`,`createdAt`,`sharedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatchUpEntity) {
        // Bound unchanged and turned into NULL by the SQL when it is 0. For example, an entity
        // with id 0 gets the next free id, and an entity with id 12 is stored as 12.
        statement.bindLong(1, entity.id)
        val _tmpContactId: Long? = entity.contactId
        // contactId is optional. A null value is bound as SQL NULL rather than a number, so the
        // readers' isNull check gives null back.
        if (_tmpContactId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpContactId)
        }
        // The six text fields are non-null Strings. Positions 3 to 8 must follow the column list
        // order, contactName through goals.
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.goingWell)
        statement.bindText(5, entity.onMyMind)
        statement.bindText(6, entity.talkAbout)
        statement.bindText(7, entity.tryNext)
        statement.bindText(8, entity.goals)
        // createdAt is stored as a plain Long, and observeAll and all both sort on this column.
        statement.bindLong(9, entity.createdAt)
        val _tmpSharedAt: Long? = entity.sharedAt
        // A null sharedAt is stored as NULL, and the readers map NULL back to null, so an entry
        // that was never shared reads back the same.
        if (_tmpSharedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpSharedAt)
        }
      }
    }
    this.__deleteAdapterOfCatchUpEntity = object : EntityDeleteOrUpdateAdapter<CatchUpEntity>() {
      // A delete for an id that no row has affects zero rows and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `catch_ups` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CatchUpEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfCatchUpEntity = object : EntityDeleteOrUpdateAdapter<CatchUpEntity>() {
      // Sets id to the value it already has, because index 1 and index 11 both receive entity.id.
      // The row therefore keeps its key and only the other nine columns change. Under OR ABORT, a
      // constraint failure undoes this statement.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `catch_ups` SET `id` = ?,`contactId` = ?,`contactName` = ?,`goingWell` = ?,`onMyMind` = ?,`talkAbout` = ?,`tryNext` = ?,`goals` = ?,`createdAt` = ?,`sharedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CatchUpEntity) {
        statement.bindLong(1, entity.id)
        val _tmpContactId: Long? = entity.contactId
        if (_tmpContactId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpContactId)
        }
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.goingWell)
        statement.bindText(5, entity.onMyMind)
        statement.bindText(6, entity.talkAbout)
        statement.bindText(7, entity.tryNext)
        statement.bindText(8, entity.goals)
        statement.bindLong(9, entity.createdAt)
        val _tmpSharedAt: Long? = entity.sharedAt
        if (_tmpSharedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpSharedAt)
        }
        // This is the WHERE key. If no row has this id, nothing changes and update still returns
        // normally.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * The arguments false and true mean a writable connection inside a transaction. Returns the row
   * id that SQLite reports: id 0 in gives the newly assigned id, and id 12 in gives 12.
   */
  public override suspend fun insert(entity: CatchUpEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfCatchUpEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Uses the same write setup as insert. The count of changed rows from handle is not passed back
   * to the caller.
   */
  public override suspend fun update(entity: CatchUpEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfCatchUpEntity.handle(_connection, entity)
  }

  /**
   * Removes the row whose id equals entity.id, inside a write transaction. An absent id leaves the
   * table unchanged.
   */
  public override suspend fun delete(entity: CatchUpEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfCatchUpEntity.handle(_connection, entity)
  }

  /**
   * This method does not suspend. The returned Flow runs its query when it is collected and again
   * each time catch_ups is invalidated, and it emits a fresh complete list each time.
   */
  public override fun observeAll(): Flow<List<CatchUpEntity>> {
    // Newest first by createdAt. Rows with equal createdAt have no set order here, unlike all(),
    // which breaks ties by id.
    val _sql: String = "SELECT * FROM catch_ups ORDER BY createdAt DESC"
    // false means the block does not run in a transaction. The table array is what ties each new
    // emission to changes in catch_ups.
    return createFlow(__db, false, arrayOf("catch_ups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a read throws.
      try {
        // Column indexes are found by name once per run, before stepping. A missing column throws
        // here rather than causing the wrong field to be read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfGoingWell: Int = getColumnIndexOrThrow(_stmt, "goingWell")
        val _columnIndexOfOnMyMind: Int = getColumnIndexOrThrow(_stmt, "onMyMind")
        val _columnIndexOfTalkAbout: Int = getColumnIndexOrThrow(_stmt, "talkAbout")
        val _columnIndexOfTryNext: Int = getColumnIndexOrThrow(_stmt, "tryNext")
        val _columnIndexOfGoals: Int = getColumnIndexOrThrow(_stmt, "goals")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        // An empty table yields an empty list, never null.
        val _result: MutableList<CatchUpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatchUpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpGoingWell: String
          _tmpGoingWell = _stmt.getText(_columnIndexOfGoingWell)
          val _tmpOnMyMind: String
          _tmpOnMyMind = _stmt.getText(_columnIndexOfOnMyMind)
          val _tmpTalkAbout: String
          _tmpTalkAbout = _stmt.getText(_columnIndexOfTalkAbout)
          val _tmpTryNext: String
          _tmpTryNext = _stmt.getText(_columnIndexOfTryNext)
          val _tmpGoals: String
          _tmpGoals = _stmt.getText(_columnIndexOfGoals)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          // The arguments are positional, so they must follow CatchUpEntity's parameter order: id,
          // contactId, contactName, goingWell, onMyMind, talkAbout, tryNext, goals, createdAt,
          // sharedAt.
          _item =
              CatchUpEntity(_tmpId,_tmpContactId,_tmpContactName,_tmpGoingWell,_tmpOnMyMind,_tmpTalkAbout,_tmpTryNext,_tmpGoals,_tmpCreatedAt,_tmpSharedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection without a transaction. Returns the entity for id, or null when
   * no row matches.
   */
  public override suspend fun get(id: Long): CatchUpEntity? {
    val _sql: String = "SELECT * FROM catch_ups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // This is the only placeholder. The index starts at 1 because SQLite parameters are
        // numbered from 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfGoingWell: Int = getColumnIndexOrThrow(_stmt, "goingWell")
        val _columnIndexOfOnMyMind: Int = getColumnIndexOrThrow(_stmt, "onMyMind")
        val _columnIndexOfTalkAbout: Int = getColumnIndexOrThrow(_stmt, "talkAbout")
        val _columnIndexOfTryNext: Int = getColumnIndexOrThrow(_stmt, "tryNext")
        val _columnIndexOfGoals: Int = getColumnIndexOrThrow(_stmt, "goals")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _result: CatchUpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpGoingWell: String
          _tmpGoingWell = _stmt.getText(_columnIndexOfGoingWell)
          val _tmpOnMyMind: String
          _tmpOnMyMind = _stmt.getText(_columnIndexOfOnMyMind)
          val _tmpTalkAbout: String
          _tmpTalkAbout = _stmt.getText(_columnIndexOfTalkAbout)
          val _tmpTryNext: String
          _tmpTryNext = _stmt.getText(_columnIndexOfTryNext)
          val _tmpGoals: String
          _tmpGoals = _stmt.getText(_columnIndexOfGoals)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          _result =
              CatchUpEntity(_tmpId,_tmpContactId,_tmpContactName,_tmpGoingWell,_tmpOnMyMind,_tmpTalkAbout,_tmpTryNext,_tmpGoals,_tmpCreatedAt,_tmpSharedAt)
        } else {
          // When no row matches, the result is null and no exception is thrown.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first by createdAt, with ties broken by id. For example, rows (id 3, createdAt 100),
   * (id 1, createdAt 100) and (id 2, createdAt 50) come back in the order 2, 1, 3.
   */
  public override suspend fun all(): List<CatchUpEntity> {
    val _sql: String = "SELECT * FROM catch_ups ORDER BY createdAt, id"
    // true, false: a read-only connection with no transaction, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfGoingWell: Int = getColumnIndexOrThrow(_stmt, "goingWell")
        val _columnIndexOfOnMyMind: Int = getColumnIndexOrThrow(_stmt, "onMyMind")
        val _columnIndexOfTalkAbout: Int = getColumnIndexOrThrow(_stmt, "talkAbout")
        val _columnIndexOfTryNext: Int = getColumnIndexOrThrow(_stmt, "tryNext")
        val _columnIndexOfGoals: Int = getColumnIndexOrThrow(_stmt, "goals")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _result: MutableList<CatchUpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatchUpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpGoingWell: String
          _tmpGoingWell = _stmt.getText(_columnIndexOfGoingWell)
          val _tmpOnMyMind: String
          _tmpOnMyMind = _stmt.getText(_columnIndexOfOnMyMind)
          val _tmpTalkAbout: String
          _tmpTalkAbout = _stmt.getText(_columnIndexOfTalkAbout)
          val _tmpTryNext: String
          _tmpTryNext = _stmt.getText(_columnIndexOfTryNext)
          val _tmpGoals: String
          _tmpGoals = _stmt.getText(_columnIndexOfGoals)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          _item =
              CatchUpEntity(_tmpId,_tmpContactId,_tmpContactName,_tmpGoingWell,_tmpOnMyMind,_tmpTalkAbout,_tmpTryNext,_tmpGoals,_tmpCreatedAt,_tmpSharedAt)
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
     * No type converters are needed, because every column maps directly to a Long, a String or a
     * nullable Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
