/*
 * Keeps contacts in the contacts table of one RoomDatabase and maps each ContactEntity to ten
 * columns and back. The init block builds the insert, update and delete adapters once, and each
 * write method runs its adapter through performSuspending as a write transaction. get and all
 * prepare their query on each call over a read-only connection. observeAll wraps the same ordered
 * query in a Flow that runs again whenever contacts changes. Both list readers sort by position
 * and then id, so the stored position sets the list order. knowsListed is stored as 1 or 0 and
 * reads back as true for any non-zero value.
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
 * Implements ContactDao over one RoomDatabase. Inserts replace a row with the same non-zero id;
 * a zero id goes in as NULL through nullif, so SQLite assigns the next id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Database handle that every method passes to performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Reused on every insert. Its bind order must match the ten columns named in the INSERT text.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>

  /**
   * Deletes by id alone, so only the key of the passed entity matters.
   */
  private val __deleteAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>

  /**
   * Binds the ten columns and then the id once more as the WHERE key.
   */
  private val __updateAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // OR REPLACE makes insert act as an upsert. For example, inserting id 4 when row 4 exists
      // removes that row and writes the new values, leaving a single row 4, and returns 4.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`id`,`name`,`role`,`whatsapp`,`signal`,`phone`,`preferred`,`availability`,`knowsListed`,`position`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        // A zero id becomes NULL through nullif, so a row is replaced only when the caller passes
        // an id that is already stored.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.whatsapp)
        statement.bindText(5, entity.signal)
        statement.bindText(6, entity.phone)
        statement.bindText(7, entity.preferred)
        statement.bindText(8, entity.availability)
        // The Boolean is stored as a number, 1 for true and 0 for false.
        val _tmp: Int = if (entity.knowsListed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // position is an Int widened to Long for binding, and the readers narrow it back with
        // toInt.
        statement.bindLong(10, entity.position.toLong())
      }
    }
    this.__deleteAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      // A delete for an id that no row has removes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `contacts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      // Unlike insert, update uses OR ABORT. It changes only the row whose id matches the last
      // placeholder, and a constraint failure undoes the statement.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contacts` SET `id` = ?,`name` = ?,`role` = ?,`whatsapp` = ?,`signal` = ?,`phone` = ?,`preferred` = ?,`availability` = ?,`knowsListed` = ?,`position` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.whatsapp)
        statement.bindText(5, entity.signal)
        statement.bindText(6, entity.phone)
        statement.bindText(7, entity.preferred)
        statement.bindText(8, entity.availability)
        val _tmp: Int = if (entity.knowsListed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.position.toLong())
        // This is the same id as index 1, so the key stays fixed. If no row has this id, nothing
        // is updated.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the row id. A zero id yields the new id, and a
   * replaced row returns the id that was passed in.
   */
  public override suspend fun insert(entity: ContactEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfContactEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The count of changed rows from handle is not returned to the caller.
   */
  public override suspend fun update(entity: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfContactEntity.handle(_connection, entity)
  }

  /**
   * Deletes the row keyed by entity.id inside a write transaction.
   */
  public override suspend fun delete(entity: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfContactEntity.handle(_connection, entity)
  }

  /**
   * The returned Flow runs the query when it is collected and again on each invalidation of
   * contacts, emitting the full ordered list each time.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    // Ascending by position, with ties broken by id. For example, rows (id 5, pos 0), (id 2, pos
    // 1) and (id 3, pos 1) come out in the order 5, 2, 3.
    val _sql: String = "SELECT * FROM contacts ORDER BY position, id"
    // false means the query does not run in a transaction. Only changes to the contacts table
    // cause a new emission.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a read throws partway through.
      try {
        // Each column is found by name once before the loop, and a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_stmt, "signal")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPreferred: Int = getColumnIndexOrThrow(_stmt, "preferred")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfKnowsListed: Int = getColumnIndexOrThrow(_stmt, "knowsListed")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        // With no contacts stored, the result is an empty list.
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpWhatsapp: String
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          val _tmpSignal: String
          _tmpSignal = _stmt.getText(_columnIndexOfSignal)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPreferred: String
          _tmpPreferred = _stmt.getText(_columnIndexOfPreferred)
          val _tmpAvailability: String
          _tmpAvailability = _stmt.getText(_columnIndexOfAvailability)
          val _tmpKnowsListed: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as true, and only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfKnowsListed).toInt()
          _tmpKnowsListed = _tmp != 0
          val _tmpPosition: Int
          // Narrowed back to Int. Values written by the adapters came from an Int, so they fit.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          // The positional order must match ContactEntity: id, name, role, whatsapp, signal,
          // phone, preferred, availability, knowsListed, position.
          _item =
              ContactEntity(_tmpId,_tmpName,_tmpRole,_tmpWhatsapp,_tmpSignal,_tmpPhone,_tmpPreferred,_tmpAvailability,_tmpKnowsListed,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one contact on a read-only connection with no transaction, or returns null when no row
   * matches.
   */
  public override suspend fun get(id: Long): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Single parameter, numbered from 1 as SQLite requires.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_stmt, "signal")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPreferred: Int = getColumnIndexOrThrow(_stmt, "preferred")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfKnowsListed: Int = getColumnIndexOrThrow(_stmt, "knowsListed")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpWhatsapp: String
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          val _tmpSignal: String
          _tmpSignal = _stmt.getText(_columnIndexOfSignal)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPreferred: String
          _tmpPreferred = _stmt.getText(_columnIndexOfPreferred)
          val _tmpAvailability: String
          _tmpAvailability = _stmt.getText(_columnIndexOfAvailability)
          val _tmpKnowsListed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfKnowsListed).toInt()
          _tmpKnowsListed = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _result =
              ContactEntity(_tmpId,_tmpName,_tmpRole,_tmpWhatsapp,_tmpSignal,_tmpPhone,_tmpPreferred,_tmpAvailability,_tmpKnowsListed,_tmpPosition)
        } else {
          // When no row matches, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same order as observeAll, so a one-off read and the live list agree.
   */
  public override suspend fun all(): List<ContactEntity> {
    val _sql: String = "SELECT * FROM contacts ORDER BY position, id"
    // A read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_stmt, "signal")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfPreferred: Int = getColumnIndexOrThrow(_stmt, "preferred")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfKnowsListed: Int = getColumnIndexOrThrow(_stmt, "knowsListed")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpWhatsapp: String
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          val _tmpSignal: String
          _tmpSignal = _stmt.getText(_columnIndexOfSignal)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpPreferred: String
          _tmpPreferred = _stmt.getText(_columnIndexOfPreferred)
          val _tmpAvailability: String
          _tmpAvailability = _stmt.getText(_columnIndexOfAvailability)
          val _tmpKnowsListed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfKnowsListed).toInt()
          _tmpKnowsListed = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item =
              ContactEntity(_tmpId,_tmpName,_tmpRole,_tmpWhatsapp,_tmpSignal,_tmpPhone,_tmpPreferred,_tmpAvailability,_tmpKnowsListed,_tmpPosition)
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
     * Returns an empty list because no converters are needed: knowsListed and position are
     * converted inline, and the other columns are already Long or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
