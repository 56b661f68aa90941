/*
 * Records one row per resource in the resources table of one RoomDatabase, holding kind, title,
 * category, file name, MIME type, size and creation time. It provides insert, delete, a single-row
 * get, a full list and a live Flow, but has no update path, so changing a row here means deleting
 * it and inserting it again. The two write adapters are built once in init, and each runs through
 * performSuspending in a write transaction. The readers map every column straight to a non-null
 * field, and observeAll runs its newest-first query again whenever resources changes.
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
 * Implements ResourceDao over one RoomDatabase. Rows hold file metadata only; a zero id goes in
 * as NULL through nullif, so SQLite assigns the next id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ResourceDao_Impl(
  __db: RoomDatabase,
) : ResourceDao {
  /**
   * Database handle shared by the write methods, the read methods and the Flow.
   */
  private val __db: RoomDatabase

  /**
   * Reused on every insert. Its bind order must follow the eight columns in the INSERT text.
   */
  private val __insertAdapterOfResourceEntity: EntityInsertAdapter<ResourceEntity>

  /**
   * Deletes by id alone, so the other fields of the passed entity are not consulted.
   */
  private val __deleteAdapterOfResourceEntity: EntityDeleteOrUpdateAdapter<ResourceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfResourceEntity = object : EntityInsertAdapter<ResourceEntity>() {
      // Under OR ABORT, reusing an id that is already stored makes the statement fail, so insert
      // throws and does not overwrite.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `resources` (`id`,`kind`,`title`,`category`,`fileName`,`mimeType`,`sizeBytes`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ResourceEntity) {
        // For example, id 0 becomes NULL and receives the next id, while id 9 is stored as 9.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.fileName)
        statement.bindText(6, entity.mimeType)
        // sizeBytes and createdAt are bound as plain Longs. No field here is nullable, so there
        // are no NULL branches.
        statement.bindLong(7, entity.sizeBytes)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__deleteAdapterOfResourceEntity = object : EntityDeleteOrUpdateAdapter<ResourceEntity>() {
      // An unknown id deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `resources` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ResourceEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the id that SQLite reports for the new row.
   */
  public override suspend fun insert(entity: ResourceEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfResourceEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Removes the row keyed by entity.id inside a write transaction. The count of removed rows is
   * not returned.
   */
  public override suspend fun delete(entity: ResourceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfResourceEntity.handle(_connection, entity)
  }

  /**
   * The returned Flow runs the query when it is collected and again each time resources is
   * invalidated.
   */
  public override fun observeAll(): Flow<List<ResourceEntity>> {
    // Newest first by createdAt. Rows with the same createdAt have no set order here.
    val _sql: String = "SELECT * FROM resources ORDER BY createdAt DESC"
    // false means the query does not run in a transaction. The table name ties each new emission
    // to changes in resources.
    return createFlow(__db, false, arrayOf("resources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether or not reading succeeds.
      try {
        // Indexes are found by name before stepping, and a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // An empty table yields an empty list.
        val _result: MutableList<ResourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ResourceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The positional order must match ResourceEntity: id, kind, title, category, fileName,
          // mimeType, sizeBytes, createdAt.
          _item =
              ResourceEntity(_tmpId,_tmpKind,_tmpTitle,_tmpCategory,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only lookup that returns the entity or null.
   */
  public override suspend fun get(id: Long): ResourceEntity? {
    val _sql: String = "SELECT * FROM resources WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder, numbered from 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ResourceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ResourceEntity(_tmpId,_tmpKind,_tmpTitle,_tmpCategory,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpCreatedAt)
        } else {
          // When no row matches, the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first, with ties broken by id. For example, rows (id 4, createdAt 20), (id 2, createdAt
   * 20) and (id 7, createdAt 5) come back in the order 7, 2, 4.
   */
  public override suspend fun all(): List<ResourceEntity> {
    val _sql: String = "SELECT * FROM resources ORDER BY createdAt, id"
    // A read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ResourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ResourceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ResourceEntity(_tmpId,_tmpKind,_tmpTitle,_tmpCategory,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpCreatedAt)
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
     * Returns an empty list because every column is a String or a Long, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
