/*
 * Stores and reads sharing data in a Room database across three tables: share_summaries,
 * sharing_identity (read only at id 1) and shares, whose rows are matched by itemType plus itemId.
 * Each write runs through performSuspending as a writable transaction. Summaries use a plain
 * insert adapter, while identity and shares use upsert adapters that try an INSERT first and fall
 * back to an UPDATE on a key conflict. Each read prepares a SELECT, finds every column by name,
 * copies row values into entity objects and closes the statement in a finally block. The two
 * observe methods wrap the same kind of read in createFlow, so the list is queried again whenever
 * its table changes.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "ZeroLengthArrayInitialization"])
public class SharingDao_Impl(
  __db: RoomDatabase,
) : SharingDao {
  /**
   * Database given at construction. Every method below runs its SQL through it, either with
   * performSuspending for one-shot work or with createFlow for observed queries.
   */
  private val __db: RoomDatabase

  /**
   * Insert-only adapter for share_summaries. Because the SQL says OR ABORT, any constraint failure
   * cancels the statement and raises an error instead of replacing an existing row.
   */
  private val __insertAdapterOfShareSummaryEntity: EntityInsertAdapter<ShareSummaryEntity>

  /**
   * Upsert for sharing_identity. The insert half is tried first, and if it hits a unique-key
   * conflict, the update half rewrites the existing row that has the same id.
   */
  private val __upsertAdapterOfSharingIdentityEntity:
      EntityUpsertAdapter<SharingIdentityEntity>

  /**
   * Upsert for shares. A conflicting insert falls through to an update that matches the existing
   * row on itemType and itemId together.
   */
  private val __upsertAdapterOfShareEntity: EntityUpsertAdapter<ShareEntity>

  init {
    this.__db = __db
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the key when id is the table's
    // integer primary key. For example, an entity with id 0 in a table whose highest id is 4 is
    // stored as 5, while an entity with id 9 is stored as 9.
    this.__insertAdapterOfShareSummaryEntity = object : EntityInsertAdapter<ShareSummaryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `share_summaries` (`id`,`label`,`fromDay`,`toDay`,`payload`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter positions follow the column list in createQuery one to one. Reordering either
      // side without the other would store values in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ShareSummaryEntity) {
        // The id is bound exactly as given. The nullif in the SQL, not this code, is what maps 0
        // to NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.fromDay)
        statement.bindText(4, entity.toDay)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.createdAt)
      }
    }
    this.__upsertAdapterOfSharingIdentityEntity = EntityUpsertAdapter<SharingIdentityEntity>(
        object : EntityInsertAdapter<SharingIdentityEntity>() {
      // The INSERT has no OR clause, so an existing id raises a constraint error. The upsert
      // adapter catches that error and switches to the UPDATE defined below.
      protected override fun createQuery(): String =
          "INSERT INTO `sharing_identity` (`id`,`privateKeyset`,`publicKey`,`createdAt`,`signingKeyset`,`signingPublicKey`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SharingIdentityEntity) {
        // The Int id is widened to Long because SQLite integer parameters are bound as 64-bit
        // values.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.privateKeyset)
        statement.bindText(3, entity.publicKey)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.signingKeyset)
        statement.bindText(6, entity.signingPublicKey)
      }
    }, object : EntityDeleteOrUpdateAdapter<SharingIdentityEntity>() {
      // The SET list includes id itself. Since the WHERE binds the same entity.id, the key is
      // rewritten to its current value and the row never changes key.
      protected override fun createQuery(): String =
          "UPDATE `sharing_identity` SET `id` = ?,`privateKeyset` = ?,`publicKey` = ?,`createdAt` = ?,`signingKeyset` = ?,`signingPublicKey` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SharingIdentityEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.privateKeyset)
        statement.bindText(3, entity.publicKey)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.signingKeyset)
        statement.bindText(6, entity.signingPublicKey)
        // Parameter 7 is the WHERE key. It has to equal parameter 1 so the update lands on the row
        // with this id.
        statement.bindLong(7, entity.id.toLong())
      }
    })
    this.__upsertAdapterOfShareEntity = EntityUpsertAdapter<ShareEntity>(
        object : EntityInsertAdapter<ShareEntity>() {
      // No key is generated here. itemType and itemId come straight from the entity, so the caller
      // decides which row a share occupies.
      protected override fun createQuery(): String =
          "INSERT INTO `shares` (`itemType`,`itemId`,`remoteId`,`mentorshipId`,`recipientId`,`recipientName`,`permission`,`itemKey`,`recipientKeyFp`,`pushedHash`,`createdAt`,`seenCommentsAt`,`syncState`,`problem`,`remoteVersion`,`stateAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Sixteen parameters, bound in the column order of the INSERT above.
      protected override fun bind(statement: SQLiteStatement, entity: ShareEntity) {
        statement.bindText(1, entity.itemType)
        statement.bindLong(2, entity.itemId)
        statement.bindText(3, entity.remoteId)
        statement.bindText(4, entity.mentorshipId)
        statement.bindText(5, entity.recipientId)
        statement.bindText(6, entity.recipientName)
        statement.bindText(7, entity.permission)
        statement.bindText(8, entity.itemKey)
        statement.bindText(9, entity.recipientKeyFp)
        statement.bindText(10, entity.pushedHash)
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.seenCommentsAt)
        statement.bindText(13, entity.syncState)
        statement.bindText(14, entity.problem)
        // remoteVersion is an Int in the entity and is widened to Long only for binding.
        statement.bindLong(15, entity.remoteVersion.toLong())
        statement.bindLong(16, entity.stateAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ShareEntity>() {
      // The WHERE matches on both itemType and itemId, so two shares with the same itemId but
      // different itemType are separate rows.
      protected override fun createQuery(): String =
          "UPDATE `shares` SET `itemType` = ?,`itemId` = ?,`remoteId` = ?,`mentorshipId` = ?,`recipientId` = ?,`recipientName` = ?,`permission` = ?,`itemKey` = ?,`recipientKeyFp` = ?,`pushedHash` = ?,`createdAt` = ?,`seenCommentsAt` = ?,`syncState` = ?,`problem` = ?,`remoteVersion` = ?,`stateAt` = ? WHERE `itemType` = ? AND `itemId` = ?"

      // Positions 1 to 16 mirror the INSERT binder above, and 17 and 18 repeat the key for the
      // WHERE clause. Both binders must stay in step with their SQL when a column is added.
      protected override fun bind(statement: SQLiteStatement, entity: ShareEntity) {
        statement.bindText(1, entity.itemType)
        statement.bindLong(2, entity.itemId)
        statement.bindText(3, entity.remoteId)
        statement.bindText(4, entity.mentorshipId)
        statement.bindText(5, entity.recipientId)
        statement.bindText(6, entity.recipientName)
        statement.bindText(7, entity.permission)
        statement.bindText(8, entity.itemKey)
        statement.bindText(9, entity.recipientKeyFp)
        statement.bindText(10, entity.pushedHash)
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.seenCommentsAt)
        statement.bindText(13, entity.syncState)
        statement.bindText(14, entity.problem)
        statement.bindLong(15, entity.remoteVersion.toLong())
        statement.bindLong(16, entity.stateAt)
        // Example: saving a share with key (T, 12) updates only the row where itemType is T and
        // itemId is 12. A row at (T, 13) is left untouched.
        statement.bindText(17, entity.itemType)
        statement.bindLong(18, entity.itemId)
      }
    })
  }

  /**
   * Runs as a writable transaction (read-only false, in-transaction true). It returns the rowid
   * SQLite reports for the new row, which is the generated id when the entity's id was 0.
   */
  public override suspend fun insertSummary(entity: ShareSummaryEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfShareSummaryEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Writes the identity in a writable transaction. On a conflict, every column of the row with the
   * same id is replaced from the entity, including both keysets.
   */
  public override suspend fun saveIdentity(entity: SharingIdentityEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSharingIdentityEntity.upsert(_connection, entity)
  }

  /**
   * Writes a share in a writable transaction. The update branch overwrites all sixteen columns, so
   * callers must pass a fully filled entity rather than only the changed fields.
   */
  public override suspend fun saveShare(entity: ShareEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfShareEntity.upsert(_connection, entity)
  }

  /**
   * Read-only query run outside a transaction. Returns null when no row with id 1 exists.
   */
  public override suspend fun identity(): SharingIdentityEntity? {
    // The id is fixed at 1 in the SQL, so an entity saved through saveIdentity with any other id
    // is never returned here.
    val _sql: String = "SELECT * FROM sharing_identity WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the table's column order doesn't matter. A renamed or
        // missing column throws here rather than reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrivateKeyset: Int = getColumnIndexOrThrow(_stmt, "privateKeyset")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSigningKeyset: Int = getColumnIndexOrThrow(_stmt, "signingKeyset")
        val _columnIndexOfSigningPublicKey: Int = getColumnIndexOrThrow(_stmt, "signingPublicKey")
        // Only one step is taken, so at most the first matching row is read.
        val _result: SharingIdentityEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The stored integer is read as Long and narrowed to the entity's Int id.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPrivateKeyset: String
          _tmpPrivateKeyset = _stmt.getText(_columnIndexOfPrivateKeyset)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSigningKeyset: String
          _tmpSigningKeyset = _stmt.getText(_columnIndexOfSigningKeyset)
          val _tmpSigningPublicKey: String
          _tmpSigningPublicKey = _stmt.getText(_columnIndexOfSigningPublicKey)
          _result =
              SharingIdentityEntity(_tmpId,_tmpPrivateKeyset,_tmpPublicKey,_tmpCreatedAt,_tmpSigningKeyset,_tmpSigningPublicKey)
        } else {
          // An empty result gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or the constructor
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs this query when collected and again each time Room marks the shares
   * table as changed, emitting the whole list each time. The false argument means the query is not
   * wrapped in a transaction.
   */
  public override fun observeShares(): Flow<List<ShareEntity>> {
    // Ascending createdAt puts the oldest share first. Rows with equal createdAt come back in an
    // order SQL doesn't fix.
    val _sql: String = "SELECT * FROM shares ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("shares")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfItemType: Int = getColumnIndexOrThrow(_stmt, "itemType")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfMentorshipId: Int = getColumnIndexOrThrow(_stmt, "mentorshipId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfRecipientName: Int = getColumnIndexOrThrow(_stmt, "recipientName")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfRecipientKeyFp: Int = getColumnIndexOrThrow(_stmt, "recipientKeyFp")
        val _columnIndexOfPushedHash: Int = getColumnIndexOrThrow(_stmt, "pushedHash")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSeenCommentsAt: Int = getColumnIndexOrThrow(_stmt, "seenCommentsAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfStateAt: Int = getColumnIndexOrThrow(_stmt, "stateAt")
        // An empty table emits an empty list, never null.
        val _result: MutableList<ShareEntity> = mutableListOf()
        // Each step advances one row, and the loop ends when step reports no more rows.
        while (_stmt.step()) {
          val _item: ShareEntity
          val _tmpItemType: String
          _tmpItemType = _stmt.getText(_columnIndexOfItemType)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpMentorshipId: String
          _tmpMentorshipId = _stmt.getText(_columnIndexOfMentorshipId)
          val _tmpRecipientId: String
          _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          val _tmpRecipientName: String
          _tmpRecipientName = _stmt.getText(_columnIndexOfRecipientName)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpRecipientKeyFp: String
          _tmpRecipientKeyFp = _stmt.getText(_columnIndexOfRecipientKeyFp)
          val _tmpPushedHash: String
          _tmpPushedHash = _stmt.getText(_columnIndexOfPushedHash)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSeenCommentsAt: Long
          _tmpSeenCommentsAt = _stmt.getLong(_columnIndexOfSeenCommentsAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpProblem: String
          _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          val _tmpRemoteVersion: Int
          // remoteVersion is read as Long and narrowed to the entity's Int field.
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion).toInt()
          val _tmpStateAt: Long
          _tmpStateAt = _stmt.getLong(_columnIndexOfStateAt)
          // Argument order must match the ShareEntity constructor, because values are passed by
          // position, not by name.
          _item =
              ShareEntity(_tmpItemType,_tmpItemId,_tmpRemoteId,_tmpMentorshipId,_tmpRecipientId,_tmpRecipientName,_tmpPermission,_tmpItemKey,_tmpRecipientKeyFp,_tmpPushedHash,_tmpCreatedAt,_tmpSeenCommentsAt,_tmpSyncState,_tmpProblem,_tmpRemoteVersion,_tmpStateAt)
          _result.add(_item)
        }
        // The list is built fresh on every run, so each emission is a separate snapshot.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL and row mapping as observeShares. A change to the mapping has
   * to be repeated here, in observeShares and in share().
   */
  public override suspend fun shares(): List<ShareEntity> {
    val _sql: String = "SELECT * FROM shares ORDER BY createdAt"
    // Read-only and outside a transaction, like the other single reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfItemType: Int = getColumnIndexOrThrow(_stmt, "itemType")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfMentorshipId: Int = getColumnIndexOrThrow(_stmt, "mentorshipId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfRecipientName: Int = getColumnIndexOrThrow(_stmt, "recipientName")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfRecipientKeyFp: Int = getColumnIndexOrThrow(_stmt, "recipientKeyFp")
        val _columnIndexOfPushedHash: Int = getColumnIndexOrThrow(_stmt, "pushedHash")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSeenCommentsAt: Int = getColumnIndexOrThrow(_stmt, "seenCommentsAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfStateAt: Int = getColumnIndexOrThrow(_stmt, "stateAt")
        val _result: MutableList<ShareEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShareEntity
          val _tmpItemType: String
          _tmpItemType = _stmt.getText(_columnIndexOfItemType)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpMentorshipId: String
          _tmpMentorshipId = _stmt.getText(_columnIndexOfMentorshipId)
          val _tmpRecipientId: String
          _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          val _tmpRecipientName: String
          _tmpRecipientName = _stmt.getText(_columnIndexOfRecipientName)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpRecipientKeyFp: String
          _tmpRecipientKeyFp = _stmt.getText(_columnIndexOfRecipientKeyFp)
          val _tmpPushedHash: String
          _tmpPushedHash = _stmt.getText(_columnIndexOfPushedHash)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSeenCommentsAt: Long
          _tmpSeenCommentsAt = _stmt.getLong(_columnIndexOfSeenCommentsAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpProblem: String
          _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          val _tmpRemoteVersion: Int
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion).toInt()
          val _tmpStateAt: Long
          _tmpStateAt = _stmt.getLong(_columnIndexOfStateAt)
          _item =
              ShareEntity(_tmpItemType,_tmpItemId,_tmpRemoteId,_tmpMentorshipId,_tmpRecipientId,_tmpRecipientName,_tmpPermission,_tmpItemKey,_tmpRecipientKeyFp,_tmpPushedHash,_tmpCreatedAt,_tmpSeenCommentsAt,_tmpSyncState,_tmpProblem,_tmpRemoteVersion,_tmpStateAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one share by itemType and itemId together. Returns null when no row matches both
   * values.
   */
  public override suspend fun share(type: String, id: Long): ShareEntity? {
    val _sql: String = "SELECT * FROM shares WHERE itemType = ? AND itemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder 1 is itemType and placeholder 2 is itemId, matching the order in the WHERE
        // clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // Column indexes are resolved after binding. Binding parameters has no effect on the
        // result column layout.
        val _columnIndexOfItemType: Int = getColumnIndexOrThrow(_stmt, "itemType")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfMentorshipId: Int = getColumnIndexOrThrow(_stmt, "mentorshipId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfRecipientName: Int = getColumnIndexOrThrow(_stmt, "recipientName")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfRecipientKeyFp: Int = getColumnIndexOrThrow(_stmt, "recipientKeyFp")
        val _columnIndexOfPushedHash: Int = getColumnIndexOrThrow(_stmt, "pushedHash")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSeenCommentsAt: Int = getColumnIndexOrThrow(_stmt, "seenCommentsAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfStateAt: Int = getColumnIndexOrThrow(_stmt, "stateAt")
        // Only the first matching row is read. Any further rows with the same key would be
        // ignored.
        val _result: ShareEntity?
        if (_stmt.step()) {
          val _tmpItemType: String
          _tmpItemType = _stmt.getText(_columnIndexOfItemType)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpMentorshipId: String
          _tmpMentorshipId = _stmt.getText(_columnIndexOfMentorshipId)
          val _tmpRecipientId: String
          _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          val _tmpRecipientName: String
          _tmpRecipientName = _stmt.getText(_columnIndexOfRecipientName)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpRecipientKeyFp: String
          _tmpRecipientKeyFp = _stmt.getText(_columnIndexOfRecipientKeyFp)
          val _tmpPushedHash: String
          _tmpPushedHash = _stmt.getText(_columnIndexOfPushedHash)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSeenCommentsAt: Long
          _tmpSeenCommentsAt = _stmt.getLong(_columnIndexOfSeenCommentsAt)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpProblem: String
          _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          val _tmpRemoteVersion: Int
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion).toInt()
          val _tmpStateAt: Long
          _tmpStateAt = _stmt.getLong(_columnIndexOfStateAt)
          _result =
              ShareEntity(_tmpItemType,_tmpItemId,_tmpRemoteId,_tmpMentorshipId,_tmpRecipientId,_tmpRecipientName,_tmpPermission,_tmpItemKey,_tmpRecipientKeyFp,_tmpPushedHash,_tmpCreatedAt,_tmpSeenCommentsAt,_tmpSyncState,_tmpProblem,_tmpRemoteVersion,_tmpStateAt)
        } else {
          // No match gives null, so callers can treat absence as "not shared".
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one summary by id, or null when none exists. Unlike insertSummary, an id of 0 here is
   * matched literally.
   */
  public override suspend fun summary(id: Long): ShareSummaryEntity? {
    val _sql: String = "SELECT * FROM share_summaries WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder takes the id as Long.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfFromDay: Int = getColumnIndexOrThrow(_stmt, "fromDay")
        val _columnIndexOfToDay: Int = getColumnIndexOrThrow(_stmt, "toDay")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ShareSummaryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpFromDay: String
          _tmpFromDay = _stmt.getText(_columnIndexOfFromDay)
          val _tmpToDay: String
          _tmpToDay = _stmt.getText(_columnIndexOfToDay)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Values are passed by position in the same order as the SELECT reads them.
          _result = ShareSummaryEntity(_tmpId,_tmpLabel,_tmpFromDay,_tmpToDay,_tmpPayload,_tmpCreatedAt)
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
   * Observes all summaries, newest first, re-emitting the full list on each change to
   * share_summaries.
   */
  public override fun observeSummaries(): Flow<List<ShareSummaryEntity>> {
    // DESC puts the largest createdAt first. For example, rows with createdAt 100, 300 and 200
    // emit as 300, 200, 100, the reverse of the ascending order used for shares.
    val _sql: String = "SELECT * FROM share_summaries ORDER BY createdAt DESC"
    // Only share_summaries is watched. insertSummary and deleteSummary both write this table, so
    // each one triggers a new emission, while writes to shares do not.
    return createFlow(__db, false, arrayOf("share_summaries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfFromDay: Int = getColumnIndexOrThrow(_stmt, "fromDay")
        val _columnIndexOfToDay: Int = getColumnIndexOrThrow(_stmt, "toDay")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Starts empty, so a table with no rows emits an empty list.
        val _result: MutableList<ShareSummaryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShareSummaryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpFromDay: String
          _tmpFromDay = _stmt.getText(_columnIndexOfFromDay)
          val _tmpToDay: String
          _tmpToDay = _stmt.getText(_columnIndexOfToDay)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ShareSummaryEntity(_tmpId,_tmpLabel,_tmpFromDay,_tmpToDay,_tmpPayload,_tmpCreatedAt)
          _result.add(_item)
        }
        // The whole list is returned only after every row has been read.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the share matching both itemType and itemId in a writable transaction. If no row
   * matches, nothing changes and no error is raised.
   */
  public override suspend fun deleteShare(
    type: String,
    id: Long,
  ): Unit {
    // Both conditions are required, so a delete for (T, 5) leaves a share at (U, 5) in place.
    val _sql: String = "DELETE FROM shares WHERE itemType = ? AND itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // One step runs the DELETE. It yields no rows, so its return value is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every share tied to one mentorshipId, whatever its itemType or itemId. An unknown
   * mentorshipId removes nothing.
   */
  public override suspend fun deleteSharesFor(mentorshipId: String): Unit {
    val _sql: String = "DELETE FROM shares WHERE mentorshipId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mentorshipId)
        // A single step executes the DELETE for all matching rows at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the shares table with no WHERE clause. Collectors of observeShares then receive an
   * empty list.
   */
  public override suspend fun deleteAllShares(): Unit {
    val _sql: String = "DELETE FROM shares"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the unconditional DELETE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the summary with this id in a writable transaction. A missing id is a no-op.
   */
  public override suspend fun deleteSummary(id: Long): Unit {
    val _sql: String = "DELETE FROM share_summaries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as given. There is no nullif here, so 0 matches only a row whose id
        // really is 0.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tells Room which type converters this DAO needs. The list is empty because every column shown
   * is bound and read as plain text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
