/*
 * Stores and reads content packs and their guides in two SQLite tables through Room, as the
 * concrete PackDao. Writes go through two insert adapters built once in init: pack rows replace an
 * existing row with the same key, while guide rows abort on a conflict. Lookups and list reads run
 * as suspending read-only calls, and observePacks and observeGuides return Flows that rerun their
 * query whenever Room reports a change to the tables they name. replacePack and removePack run the
 * PackDao bodies inside one transaction, so everything those bodies write commits or rolls back
 * together. Each query closes its statement in a finally block, even when reading a row throws.
 */
package com.beltenix.pads.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PackDao_Impl(
  __db: RoomDatabase,
) : PackDao() {
  /**
   * The database every call here runs against; it is handed to performSuspending,
   * performInTransactionSuspending and createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Used by savePack; because its statement is OR REPLACE, importing a pack whose id already
   * exists overwrites that row instead of failing.
   */
  private val __insertAdapterOfContentPackEntity: EntityInsertAdapter<ContentPackEntity>

  /**
   * Used by insertGuides; its statement is OR ABORT, so a conflicting guide makes the insert throw
   * rather than overwrite.
   */
  private val __insertAdapterOfPackGuideEntity: EntityInsertAdapter<PackGuideEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContentPackEntity = object : EntityInsertAdapter<ContentPackEntity>() {
      // The seven placeholders are filled by bind below in this exact column order, so adding a
      // column means changing both the list and the bind indexes.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `content_packs` (`id`,`title`,`author`,`description`,`version`,`audience`,`importedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentPackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.description)
        // Int fields are widened to Long because SQLiteStatement binds integers only as 64-bit
        // values.
        statement.bindLong(5, entity.version.toLong())
        statement.bindText(6, entity.audience)
        statement.bindLong(7, entity.importedAt)
      }
    }
    this.__insertAdapterOfPackGuideEntity = object : EntityInsertAdapter<PackGuideEntity>() {
      // nullif(?, 0) stores NULL instead of 0 in id, so a guide built with id 0 does not insert
      // the literal key 0; a nonzero id such as 42 is inserted as given and aborts on a conflict.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pack_guides` (`id`,`packId`,`category`,`title`,`minutes`,`summary`,`more`,`furtherReading`,`position`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PackGuideEntity) {
        // The id is bound even when it is 0; the nullif in the query, not this code, decides
        // whether it is kept.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.packId)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.minutes.toLong())
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.more)
        statement.bindText(8, entity.furtherReading)
        statement.bindLong(9, entity.position.toLong())
      }
    }
  }

  /**
   * The flags are read-only false and in-transaction true, so the single upsert runs as its own
   * write transaction.
   */
  public override suspend fun savePack(entity: ContentPackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentPackEntity.insert(_connection, entity)
  }

  /**
   * All guides go in one transaction: if any one of them conflicts, OR ABORT throws and the whole
   * batch is rolled back, not only that guide.
   */
  public override suspend fun insertGuides(entities: List<PackGuideEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPackGuideEntity.insert(_connection, entities)
  }

  /**
   * The PackDao body runs inside this transaction, so if it fails partway, everything it has
   * already written is rolled back.
   */
  public override suspend fun replacePack(pack: ContentPackEntity, guides: List<PackGuideEntity>): Unit = performInTransactionSuspending(__db) {
    super@PackDao_Impl.replacePack(pack, guides)
  }

  /**
   * Same wrapping as replacePack: the PackDao body commits as one unit or not at all.
   */
  public override suspend fun removePack(packId: String): Unit = performInTransactionSuspending(__db) {
    super@PackDao_Impl.removePack(packId)
  }

  public override fun observePacks(): Flow<List<ContentPackEntity>> {
    // Newest import first: a pack with importedAt 200 is listed before one with 100.
    val _sql: String = "SELECT * FROM content_packs ORDER BY importedAt DESC"
    // Only content_packs is watched, so a change to pack_guides alone does not make this Flow emit
    // again.
    return createFlow(__db, false, arrayOf("content_packs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAudience: Int = getColumnIndexOrThrow(_stmt, "audience")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _result: MutableList<ContentPackEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: ContentPackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpVersion: Int
          // The stored 64-bit value is narrowed to Int; a value outside the Int range wraps
          // instead of failing.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpAudience: String
          _tmpAudience = _stmt.getText(_columnIndexOfAudience)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          // Arguments are positional and must follow the ContentPackEntity constructor order.
          _item = ContentPackEntity(_tmpId,_tmpTitle,_tmpAuthor,_tmpDescription,_tmpVersion,_tmpAudience,_tmpImportedAt)
          _result.add(_item)
        }
        // The block's last expression is the list that the Flow emits for this run of the query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and not in a transaction; returns null when no pack has this id.
   */
  public override suspend fun pack(id: String): ContentPackEntity? {
    val _sql: String = "SELECT * FROM content_packs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? takes index 1; SQLite parameter indexes start at 1, not 0.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAudience: Int = getColumnIndexOrThrow(_stmt, "audience")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _result: ContentPackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpAudience: String
          _tmpAudience = _stmt.getText(_columnIndexOfAudience)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          _result = ContentPackEntity(_tmpId,_tmpTitle,_tmpAuthor,_tmpDescription,_tmpVersion,_tmpAudience,_tmpImportedAt)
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
   * Guides come back in ascending position; an unknown packId gives an empty list.
   */
  public override suspend fun guidesOf(packId: String): List<PackGuideEntity> {
    val _sql: String = "SELECT * FROM pack_guides WHERE packId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMore: Int = getColumnIndexOrThrow(_stmt, "more")
        val _columnIndexOfFurtherReading: Int = getColumnIndexOrThrow(_stmt, "furtherReading")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<PackGuideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PackGuideEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpMore: String
          _tmpMore = _stmt.getText(_columnIndexOfMore)
          val _tmpFurtherReading: String
          _tmpFurtherReading = _stmt.getText(_columnIndexOfFurtherReading)
          val _tmpPosition: Int
          // Position is narrowed to Int the same way as version, and it drives the ORDER BY above.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = PackGuideEntity(_tmpId,_tmpPackId,_tmpCategory,_tmpTitle,_tmpMinutes,_tmpSummary,_tmpMore,_tmpFurtherReading,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every guide whose pack has the given audience, re-querying when either table changes.
   */
  public override fun observeGuides(audience: String): Flow<List<PackGuideEntity>> {
    // Sorted by pack import time, then position: with pack A imported at 200 and B at 100, guides
    // come out A0, A1, B0. The inner join drops guides that have no matching pack row.
    val _sql: String =
        "SELECT g.* FROM pack_guides g JOIN content_packs p ON p.id = g.packId WHERE p.audience = ? ORDER BY p.importedAt DESC, g.position"
    // Both tables are watched, so editing a pack's audience or importedAt re-emits as well as
    // editing a guide.
    return createFlow(__db, false, arrayOf("pack_guides", "content_packs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, audience)
        // Because the query selects g.*, the id, title and other columns resolved here are the
        // guide's, not the pack's.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMore: Int = getColumnIndexOrThrow(_stmt, "more")
        val _columnIndexOfFurtherReading: Int = getColumnIndexOrThrow(_stmt, "furtherReading")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<PackGuideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PackGuideEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpMore: String
          _tmpMore = _stmt.getText(_columnIndexOfMore)
          val _tmpFurtherReading: String
          _tmpFurtherReading = _stmt.getText(_columnIndexOfFurtherReading)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = PackGuideEntity(_tmpId,_tmpPackId,_tmpCategory,_tmpTitle,_tmpMinutes,_tmpSummary,_tmpMore,_tmpFurtherReading,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one guide by its id, or null if none matches.
   */
  public override suspend fun guide(id: Long): PackGuideEntity? {
    val _sql: String = "SELECT * FROM pack_guides WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Long id is bound with bindLong to match the integer column.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMore: Int = getColumnIndexOrThrow(_stmt, "more")
        val _columnIndexOfFurtherReading: Int = getColumnIndexOrThrow(_stmt, "furtherReading")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: PackGuideEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpMore: String
          _tmpMore = _stmt.getText(_columnIndexOfMore)
          val _tmpFurtherReading: String
          _tmpFurtherReading = _stmt.getText(_columnIndexOfFurtherReading)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _result = PackGuideEntity(_tmpId,_tmpPackId,_tmpCategory,_tmpTitle,_tmpMinutes,_tmpSummary,_tmpMore,_tmpFurtherReading,_tmpPosition)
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
   * Runs as a write transaction; a packId with no guides deletes nothing and does not throw.
   */
  public override suspend fun deleteGuidesOf(packId: String) {
    val _sql: String = "DELETE FROM pack_guides WHERE packId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packId)
        // One step executes the DELETE; it returns no rows, so the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the content_packs row; the pack's guides are removed separately through
   * deleteGuidesOf.
   */
  public override suspend fun deletePack(packId: String) {
    val _sql: String = "DELETE FROM content_packs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, since every column maps straight to a String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
