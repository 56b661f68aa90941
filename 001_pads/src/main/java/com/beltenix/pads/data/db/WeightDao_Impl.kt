/*
 * Stores and reads WeightEntity rows of the weights table for WeightDao callers. Insert, update
 * and delete go through adapters created once in init, and performSuspending runs each of them
 * inside a write transaction. get and all are read-only one-shot queries, while observeAll is a
 * flow that createFlow reruns whenever the weights table changes. Row readers resolve the nine
 * columns by name, rebuild each WeightEntity with a NULL linkedTaskId turned into null, and close
 * the statement in finally.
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
 * Implements WeightDao over one RoomDatabase. A zero id goes in as NULL through nullif, so SQLite
 * assigns the next id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WeightDao_Impl(
  __db: RoomDatabase,
) : WeightDao {
  /**
   * Every method here uses this database, for connections and, in observeAll, for change tracking
   * on the weights table.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every insert; its bind fills nine placeholders in column-list order, and the update
   * adapter repeats that order for its first nine.
   */
  private val __insertAdapterOfWeightEntity: EntityInsertAdapter<WeightEntity>

  private val __deleteAdapterOfWeightEntity: EntityDeleteOrUpdateAdapter<WeightEntity>

  private val __updateAdapterOfWeightEntity: EntityDeleteOrUpdateAdapter<WeightEntity>
  init {
    this.__db = __db
    // OR ABORT turns a constraint violation into an exception, and this statement leaves the table
    // unchanged.
    this.__insertAdapterOfWeightEntity = object : EntityInsertAdapter<WeightEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `weights` (`id`,`title`,`details`,`impact`,`status`,`nextStep`,`linkedTaskId`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.details)
        // impact is an Int widened to Long for binding; the readers narrow it back with toInt.
        statement.bindLong(4, entity.impact.toLong())
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.nextStep)
        // linkedTaskId is the only nullable field, so it alone needs an explicit bindNull.
        val _tmpLinkedTaskId: Long? = entity.linkedTaskId
        if (_tmpLinkedTaskId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLinkedTaskId)
        }
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfWeightEntity = object : EntityDeleteOrUpdateAdapter<WeightEntity>() {
      // Only the id is bound, so the other fields of the entity passed to delete are ignored, and
      // a missing id deletes nothing without error.
      protected override fun createQuery(): String = "DELETE FROM `weights` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfWeightEntity = object : EntityDeleteOrUpdateAdapter<WeightEntity>() {
      // Sets every column, id included, on the row whose id matches. Placeholder 10 carries the
      // same id as placeholder 1, so the key never changes.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `weights` SET `id` = ?,`title` = ?,`details` = ?,`impact` = ?,`status` = ?,`nextStep` = ?,`linkedTaskId` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.details)
        statement.bindLong(4, entity.impact.toLong())
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.nextStep)
        val _tmpLinkedTaskId: Long? = entity.linkedTaskId
        if (_tmpLinkedTaskId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLinkedTaskId)
        }
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        statement.bindLong(10, entity.id)
      }
    }
  }

  /**
   * Write transaction; returns the id SQLite stored for the new row, as reported by
   * insertAndReturnId.
   */
  public override suspend fun insert(entity: WeightEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfWeightEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The changed-row count from handle is dropped, so callers cannot tell whether the id existed.
   */
  public override suspend fun update(entity: WeightEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfWeightEntity.handle(_connection, entity)
  }

  /**
   * Same write transaction setup as insert and update.
   */
  public override suspend fun delete(entity: WeightEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfWeightEntity.handle(_connection, entity)
  }

  /**
   * RESOLVED weights get 1 and every other status gets 0, so unresolved weights come first; within
   * each group the most recently updated comes first. Example: an open weight updated earlier
   * still sorts above a RESOLVED weight updated later.
   */
  public override fun observeAll(): Flow<List<WeightEntity>> {
    val _sql: String = "SELECT * FROM weights ORDER BY CASE status WHEN 'RESOLVED' THEN 1 ELSE 0 END, updatedAt DESC"
    // Only writes to the weights table rerun this query; writes to other tables do not trigger a
    // new emission.
    return createFlow(__db, false, arrayOf("weights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNextStep: Int = getColumnIndexOrThrow(_stmt, "nextStep")
        val _columnIndexOfLinkedTaskId: Int = getColumnIndexOrThrow(_stmt, "linkedTaskId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WeightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeightEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpImpact: Int
          // The column is read as a 64-bit integer and narrowed to Int, which matches any value
          // bound from an Int.
          _tmpImpact = _stmt.getLong(_columnIndexOfImpact).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNextStep: String
          _tmpNextStep = _stmt.getText(_columnIndexOfNextStep)
          // Checked with isNull so that a NULL column becomes null rather than a number.
          val _tmpLinkedTaskId: Long?
          if (_stmt.isNull(_columnIndexOfLinkedTaskId)) {
            _tmpLinkedTaskId = null
          } else {
            _tmpLinkedTaskId = _stmt.getLong(_columnIndexOfLinkedTaskId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position and must follow WeightEntity's constructor parameter
          // order.
          _item =
              WeightEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpImpact,_tmpStatus,_tmpNextStep,_tmpLinkedTaskId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): WeightEntity? {
    val _sql: String = "SELECT * FROM weights WHERE id = ?"
    // Read-only and without a transaction; a single step returns the first matching row or null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNextStep: Int = getColumnIndexOrThrow(_stmt, "nextStep")
        val _columnIndexOfLinkedTaskId: Int = getColumnIndexOrThrow(_stmt, "linkedTaskId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WeightEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpImpact: Int
          _tmpImpact = _stmt.getLong(_columnIndexOfImpact).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNextStep: String
          _tmpNextStep = _stmt.getText(_columnIndexOfNextStep)
          val _tmpLinkedTaskId: Long?
          if (_stmt.isNull(_columnIndexOfLinkedTaskId)) {
            _tmpLinkedTaskId = null
          } else {
            _tmpLinkedTaskId = _stmt.getLong(_columnIndexOfLinkedTaskId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              WeightEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpImpact,_tmpStatus,_tmpNextStep,_tmpLinkedTaskId,_tmpCreatedAt,_tmpUpdatedAt)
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
   * One-shot read of all weights in creation order, with id breaking ties; unlike observeAll it
   * ignores status and updatedAt.
   */
  public override suspend fun all(): List<WeightEntity> {
    val _sql: String = "SELECT * FROM weights ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNextStep: Int = getColumnIndexOrThrow(_stmt, "nextStep")
        val _columnIndexOfLinkedTaskId: Int = getColumnIndexOrThrow(_stmt, "linkedTaskId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WeightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeightEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpImpact: Int
          _tmpImpact = _stmt.getLong(_columnIndexOfImpact).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNextStep: String
          _tmpNextStep = _stmt.getText(_columnIndexOfNextStep)
          val _tmpLinkedTaskId: Long?
          if (_stmt.isNull(_columnIndexOfLinkedTaskId)) {
            _tmpLinkedTaskId = null
          } else {
            _tmpLinkedTaskId = _stmt.getLong(_columnIndexOfLinkedTaskId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              WeightEntity(_tmpId,_tmpTitle,_tmpDetails,_tmpImpact,_tmpStatus,_tmpNextStep,_tmpLinkedTaskId,_tmpCreatedAt,_tmpUpdatedAt)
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
     * Empty because every WeightEntity field binds as a plain text or integer value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
