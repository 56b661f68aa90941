/*
 * Stores and reads five kinds of records in SQLite through Room: anchors, words to keep, season
 * reviews, a what-matters row and monthly money pictures. The constructor builds one reusable
 * statement adapter per table and write operation, and each suspend write method runs its adapter
 * through performSuspending on a writable connection inside a transaction. Each one-shot read runs
 * on a read-only connection without a transaction. Each observe method returns a Flow from
 * createFlow that runs its query again whenever its named table changes. Every read finds columns
 * by name, maps each row into an entity and closes its prepared statement in a finally block.
 * Anchor, words and review rows are keyed by a numeric id that SQLite picks when the entity
 * carries 0, while what_matters and money_pictures rows are keyed by values the caller chooses and
 * are written with insert-if-absent or upsert.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ToolsDao over one RoomDatabase. Every adapter below is created once in init and
 * reused for each call, so the SQL text of each write stays fixed for the life of the object.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NULL_CAST_TO_INLINE")
public class ToolsDao_Impl(
  __db: RoomDatabase,
) : ToolsDao {
  /**
   * Database handle passed to every performSuspending and createFlow call; the observing Flows
   * also rely on it to learn when their tables change.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters for the anchors, words_to_keep and season_reviews tables use INSERT OR ABORT,
   * so a constraint conflict makes the call throw and its transaction roll back.
   */
  private val __insertAdapterOfAnchorEntity: EntityInsertAdapter<AnchorEntity>

  private val __insertAdapterOfWordsEntity: EntityInsertAdapter<WordsEntity>

  private val __insertAdapterOfSeasonReviewEntity: EntityInsertAdapter<SeasonReviewEntity>

  /**
   * Insert adapters for what_matters and money_pictures use INSERT OR IGNORE, so inserting a key
   * that already exists leaves the stored row unchanged and raises no error.
   */
  private val __insertAdapterOfWhatMattersEntity: EntityInsertAdapter<WhatMattersEntity>

  private val __insertAdapterOfMoneyPictureEntity: EntityInsertAdapter<MoneyPictureEntity>

  /**
   * Delete adapters bind only the primary key of the entity they are given; its other fields play
   * no part in which row is removed.
   */
  private val __deleteAdapterOfAnchorEntity: EntityDeleteOrUpdateAdapter<AnchorEntity>

  private val __deleteAdapterOfWordsEntity: EntityDeleteOrUpdateAdapter<WordsEntity>

  private val __deleteAdapterOfMoneyPictureEntity: EntityDeleteOrUpdateAdapter<MoneyPictureEntity>

  private val __deleteAdapterOfSeasonReviewEntity: EntityDeleteOrUpdateAdapter<SeasonReviewEntity>

  /**
   * Update adapters rewrite every column of the row whose key matches the entity's key.
   */
  private val __updateAdapterOfAnchorEntity: EntityDeleteOrUpdateAdapter<AnchorEntity>

  private val __updateAdapterOfWordsEntity: EntityDeleteOrUpdateAdapter<WordsEntity>

  private val __updateAdapterOfSeasonReviewEntity: EntityDeleteOrUpdateAdapter<SeasonReviewEntity>

  /**
   * Upsert adapters pair a plain INSERT with an UPDATE of the same row, so one call either creates
   * or replaces the row for a key.
   */
  private val __upsertAdapterOfWhatMattersEntity: EntityUpsertAdapter<WhatMattersEntity>

  private val __upsertAdapterOfMoneyPictureEntity: EntityUpsertAdapter<MoneyPictureEntity>
  /**
   * Fields are assigned in init because each adapter is an anonymous object that fixes its SQL and
   * binding order at construction.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfAnchorEntity = object : EntityInsertAdapter<AnchorEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity built with id 0 gets a key
      // chosen by SQLite, while any other id is stored as given; for example, id 0 is inserted as
      // NULL and id 7 is inserted as 7, aborting if 7 already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `anchors` (`id`,`text`,`position`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      // Bind indexes start at 1 and must follow the column order in createQuery; reordering either
      // side would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AnchorEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        // position is an Int in the entity and is widened to Long because integer binding on
        // SQLiteStatement takes 64-bit values.
        statement.bindLong(3, entity.position.toLong())
        statement.bindLong(4, entity.createdAt)
      }
    }
    this.__insertAdapterOfWordsEntity = object : EntityInsertAdapter<WordsEntity>() {
      // Same nullif(?, 0) rule as anchors, so a words entity with id 0 receives a new key from
      // SQLite.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `words_to_keep` (`id`,`text`,`source`,`area`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WordsEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.source)
        statement.bindText(4, entity.area)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__insertAdapterOfSeasonReviewEntity = object : EntityInsertAdapter<SeasonReviewEntity>() {
      // Same nullif(?, 0) key rule; the seven text and time columns are bound in the listed order.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `season_reviews` (`id`,`label`,`wentWell`,`learned`,`carryForward`,`setDown`,`areaLines`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SeasonReviewEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.wentWell)
        statement.bindText(4, entity.learned)
        statement.bindText(5, entity.carryForward)
        statement.bindText(6, entity.setDown)
        statement.bindText(7, entity.areaLines)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__insertAdapterOfWhatMattersEntity = object : EntityInsertAdapter<WhatMattersEntity>() {
      // No nullif here: the id is bound exactly as given, so id 0 is stored as 0. Together with OR
      // IGNORE, a second insert with the same id is skipped silently.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `what_matters` (`id`,`statement`,`valueWords`,`roles`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WhatMattersEntity) {
        // The entity id is an Int and is widened to Long for binding.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.statement)
        statement.bindText(3, entity.valueWords)
        statement.bindText(4, entity.roles)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    this.__insertAdapterOfMoneyPictureEntity = object : EntityInsertAdapter<MoneyPictureEntity>() {
      // money_pictures is keyed by the monthKey text, which is bound first and, with OR IGNORE,
      // decides whether the insert is skipped.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `money_pictures` (`monthKey`,`comingIn`,`goingOut`,`owed`,`savingFor`,`nextStep`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MoneyPictureEntity) {
        statement.bindText(1, entity.monthKey)
        statement.bindText(2, entity.comingIn)
        statement.bindText(3, entity.goingOut)
        statement.bindText(4, entity.owed)
        statement.bindText(5, entity.savingFor)
        statement.bindText(6, entity.nextStep)
        statement.bindLong(7, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfAnchorEntity = object : EntityDeleteOrUpdateAdapter<AnchorEntity>() {
      // Removes at most one row, the one whose id equals entity.id; no match changes nothing.
      protected override fun createQuery(): String = "DELETE FROM `anchors` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AnchorEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfWordsEntity = object : EntityDeleteOrUpdateAdapter<WordsEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `words_to_keep` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WordsEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfMoneyPictureEntity = object : EntityDeleteOrUpdateAdapter<MoneyPictureEntity>() {
      // Deletes by the monthKey text rather than by a number, matching how money_pictures rows are
      // keyed.
      protected override fun createQuery(): String = "DELETE FROM `money_pictures` WHERE `monthKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MoneyPictureEntity) {
        statement.bindText(1, entity.monthKey)
      }
    }
    // Deletes the season review whose id equals entity.id; the other fields of the entity are not
    // bound.
    this.__deleteAdapterOfSeasonReviewEntity = object : EntityDeleteOrUpdateAdapter<SeasonReviewEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `season_reviews` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SeasonReviewEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfAnchorEntity = object : EntityDeleteOrUpdateAdapter<AnchorEntity>() {
      // SET id and WHERE id both receive entity.id, so the row keeps its key and only the other
      // columns change; OR ABORT makes a constraint failure throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `anchors` SET `id` = ?,`text` = ?,`position` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AnchorEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindLong(3, entity.position.toLong())
        statement.bindLong(4, entity.createdAt)
        // The fifth parameter is the WHERE key and is bound from the same id as the first, so an
        // update can never move a row to another key.
        statement.bindLong(5, entity.id)
      }
    }
    this.__updateAdapterOfWordsEntity = object : EntityDeleteOrUpdateAdapter<WordsEntity>() {
      // Same pattern as the anchor update: the id is bound twice, at 1 and 6, so the key stays
      // fixed.
      protected override fun createQuery(): String = "UPDATE OR ABORT `words_to_keep` SET `id` = ?,`text` = ?,`source` = ?,`area` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WordsEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.source)
        statement.bindText(4, entity.area)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.id)
      }
    }
    this.__updateAdapterOfSeasonReviewEntity = object : EntityDeleteOrUpdateAdapter<SeasonReviewEntity>() {
      // Rewrites all seven value columns of one review; the id is bound at 1 and 9 so the key is
      // unchanged.
      protected override fun createQuery(): String = "UPDATE OR ABORT `season_reviews` SET `id` = ?,`label` = ?,`wentWell` = ?,`learned` = ?,`carryForward` = ?,`setDown` = ?,`areaLines` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SeasonReviewEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.wentWell)
        statement.bindText(4, entity.learned)
        statement.bindText(5, entity.carryForward)
        statement.bindText(6, entity.setDown)
        statement.bindText(7, entity.areaLines)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.id)
      }
    }
    // The insert half is a plain INSERT with no conflict clause, so a duplicate id raises a
    // constraint error. EntityUpsertAdapter responds to that error by running the paired UPDATE
    // below.
    this.__upsertAdapterOfWhatMattersEntity = EntityUpsertAdapter<WhatMattersEntity>(object : EntityInsertAdapter<WhatMattersEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `what_matters` (`id`,`statement`,`valueWords`,`roles`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WhatMattersEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.statement)
        statement.bindText(3, entity.valueWords)
        statement.bindText(4, entity.roles)
        statement.bindLong(5, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<WhatMattersEntity>() {
      // Update half of the upsert: it rewrites the row whose id equals the entity's id, binding
      // that id at 1 and 6.
      protected override fun createQuery(): String = "UPDATE `what_matters` SET `id` = ?,`statement` = ?,`valueWords` = ?,`roles` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WhatMattersEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.statement)
        statement.bindText(3, entity.valueWords)
        statement.bindText(4, entity.roles)
        statement.bindLong(5, entity.updatedAt)
        statement.bindLong(6, entity.id.toLong())
      }
    })
    // Plain INSERT keyed by monthKey; a duplicate monthKey triggers the UPDATE half instead.
    this.__upsertAdapterOfMoneyPictureEntity = EntityUpsertAdapter<MoneyPictureEntity>(object : EntityInsertAdapter<MoneyPictureEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `money_pictures` (`monthKey`,`comingIn`,`goingOut`,`owed`,`savingFor`,`nextStep`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MoneyPictureEntity) {
        statement.bindText(1, entity.monthKey)
        statement.bindText(2, entity.comingIn)
        statement.bindText(3, entity.goingOut)
        statement.bindText(4, entity.owed)
        statement.bindText(5, entity.savingFor)
        statement.bindText(6, entity.nextStep)
        statement.bindLong(7, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<MoneyPictureEntity>() {
      // Update half of the money upsert, matching the row by monthKey.
      protected override fun createQuery(): String = "UPDATE `money_pictures` SET `monthKey` = ?,`comingIn` = ?,`goingOut` = ?,`owed` = ?,`savingFor` = ?,`nextStep` = ?,`updatedAt` = ? WHERE `monthKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MoneyPictureEntity) {
        statement.bindText(1, entity.monthKey)
        statement.bindText(2, entity.comingIn)
        statement.bindText(3, entity.goingOut)
        statement.bindText(4, entity.owed)
        statement.bindText(5, entity.savingFor)
        statement.bindText(6, entity.nextStep)
        statement.bindLong(7, entity.updatedAt)
        // The WHERE key comes from the same monthKey as the first parameter, so the upsert
        // replaces the values of that month and never renames the key.
        statement.bindText(8, entity.monthKey)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction and returns the row id that
   * insertAndReturnId reports. For an entity with id 0 this is the key SQLite just assigned, which
   * callers need in order to delete or update the row later.
   */
  public override suspend fun insertAnchor(entity: AnchorEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnchorEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Same writable-transaction path as insertAnchor; an entity with id 0 gets a fresh key, and that
   * key is returned.
   */
  public override suspend fun insertWords(entity: WordsEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordsEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Inserts one review with OR ABORT semantics and returns the row id reported for it.
   */
  public override suspend fun insertReview(entity: SeasonReviewEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSeasonReviewEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Uses the OR IGNORE adapter, so calling this when what_matters already holds the id keeps the
   * stored row as it is instead of overwriting it.
   */
  public override suspend fun insertWhatMattersIfAbsent(entity: WhatMattersEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWhatMattersEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Inserts a month only when its monthKey is not yet stored; an existing month keeps its values.
   */
  public override suspend fun insertMoneyIfAbsent(entity: MoneyPictureEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMoneyPictureEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * The count of deleted rows from handle is dropped because the function returns Unit; deleting
   * an anchor that is not stored completes without error.
   */
  public override suspend fun deleteAnchor(entity: AnchorEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfAnchorEntity.handle(_connection, entity)
  }

  /**
   * Deletes by the entity's id inside a write transaction; a missing row is a no-op.
   */
  public override suspend fun deleteWords(entity: WordsEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfWordsEntity.handle(_connection, entity)
  }

  /**
   * Matches by monthKey only, so an entity whose other fields differ from the stored row still
   * removes that month.
   */
  public override suspend fun deleteMoney(entity: MoneyPictureEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfMoneyPictureEntity.handle(_connection, entity)
  }

  /**
   * Removes the review whose id matches; like the other deletes, it reports nothing back.
   */
  public override suspend fun deleteReview(entity: SeasonReviewEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSeasonReviewEntity.handle(_connection, entity)
  }

  /**
   * Updates the row with the entity's id. If no row has that id, nothing is written and no error
   * is raised, unlike insert.
   */
  public override suspend fun updateAnchor(entity: AnchorEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfAnchorEntity.handle(_connection, entity)
  }

  /**
   * Rewrites the stored words row with the same id; the changed-row count is discarded.
   */
  public override suspend fun updateWords(entity: WordsEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfWordsEntity.handle(_connection, entity)
  }

  /**
   * Replaces every column of the review with the same id; an unknown id leaves the table
   * unchanged.
   */
  public override suspend fun updateReview(entity: SeasonReviewEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSeasonReviewEntity.handle(_connection, entity)
  }

  /**
   * Writes the what_matters row whether or not it exists yet, replacing all its columns when the
   * id is already stored.
   */
  public override suspend fun upsertWhatMatters(entity: WhatMattersEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWhatMattersEntity.upsert(_connection, entity)
  }

  /**
   * Creates or replaces the row for entity.monthKey in a single write transaction.
   */
  public override suspend fun upsertMoney(entity: MoneyPictureEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMoneyPictureEntity.upsert(_connection, entity)
  }

  /**
   * createFlow runs the query once and again each time the anchors table is written through this
   * database, emitting a fresh list each time. Sorting by position, then id, gives equal positions
   * a stable order: rows (position 2, id 5), (1, 9), (1, 3) come out as ids 3, 9, 5.
   */
  public override fun observeAnchors(): Flow<List<AnchorEntity>> {
    val _sql: String = "SELECT * FROM anchors ORDER BY position, id"
    return createFlow(__db, false, arrayOf("anchors")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * does not fix their order in this code;
        // getColumnIndexOrThrow throws if the table lacks a column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnchorEntity> = mutableListOf()
        // step advances one row and returns false after the last, so an empty table yields an
        // empty list rather than null.
        while (_stmt.step()) {
          val _item: AnchorEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPosition: Int
          // The stored integer is read as Long and narrowed with toInt to fit the entity's Int
          // field.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnchorEntity(_tmpId,_tmpText,_tmpPosition,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws, so repeated
        // emissions do not leak statements.
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction, so it does not block writers for longer than the single
   * query.
   */
  public override suspend fun countAnchors(): Int {
    val _sql: String = "SELECT COUNT(*) FROM anchors"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // A COUNT(*) query returns one row; reading column 0 gives the count, narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // 0 is used if step finds no row at all.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches only the row with id 1. It emits null while that row is absent and a new entity after
   * any write to what_matters.
   */
  public override fun observeWhatMatters(): Flow<WhatMattersEntity?> {
    val _sql: String = "SELECT * FROM what_matters WHERE id = 1"
    return createFlow(__db, false, arrayOf("what_matters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatement: Int = getColumnIndexOrThrow(_stmt, "statement")
        val _columnIndexOfValueWords: Int = getColumnIndexOrThrow(_stmt, "valueWords")
        val _columnIndexOfRoles: Int = getColumnIndexOrThrow(_stmt, "roles")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WhatMattersEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id column is read as Long and narrowed to the entity's Int id.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStatement: String
          _tmpStatement = _stmt.getText(_columnIndexOfStatement)
          val _tmpValueWords: String
          _tmpValueWords = _stmt.getText(_columnIndexOfValueWords)
          val _tmpRoles: String
          _tmpRoles = _stmt.getText(_columnIndexOfRoles)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = WhatMattersEntity(_tmpId,_tmpStatement,_tmpValueWords,_tmpRoles,_tmpUpdatedAt)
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
   * Emits all kept words, newest createdAt first; rows with equal createdAt have no tie-break,
   * unlike allWords, which adds id.
   */
  public override fun observeWords(): Flow<List<WordsEntity>> {
    val _sql: String = "SELECT * FROM words_to_keep ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("words_to_keep")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WordsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WordsEntity(_tmpId,_tmpText,_tmpSource,_tmpArea,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits months in descending monthKey order; monthKey is text, so the order follows string
   * comparison, not any parsed value.
   */
  public override fun observeMoney(): Flow<List<MoneyPictureEntity>> {
    val _sql: String = "SELECT * FROM money_pictures ORDER BY monthKey DESC"
    return createFlow(__db, false, arrayOf("money_pictures")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMonthKey: Int = getColumnIndexOrThrow(_stmt, "monthKey")
        val _columnIndexOfComingIn: Int = getColumnIndexOrThrow(_stmt, "comingIn")
        val _columnIndexOfGoingOut: Int = getColumnIndexOrThrow(_stmt, "goingOut")
        val _columnIndexOfOwed: Int = getColumnIndexOrThrow(_stmt, "owed")
        val _columnIndexOfSavingFor: Int = getColumnIndexOrThrow(_stmt, "savingFor")
        val _columnIndexOfNextStep: Int = getColumnIndexOrThrow(_stmt, "nextStep")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MoneyPictureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MoneyPictureEntity
          val _tmpMonthKey: String
          _tmpMonthKey = _stmt.getText(_columnIndexOfMonthKey)
          val _tmpComingIn: String
          _tmpComingIn = _stmt.getText(_columnIndexOfComingIn)
          val _tmpGoingOut: String
          _tmpGoingOut = _stmt.getText(_columnIndexOfGoingOut)
          val _tmpOwed: String
          _tmpOwed = _stmt.getText(_columnIndexOfOwed)
          val _tmpSavingFor: String
          _tmpSavingFor = _stmt.getText(_columnIndexOfSavingFor)
          val _tmpNextStep: String
          _tmpNextStep = _stmt.getText(_columnIndexOfNextStep)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              MoneyPictureEntity(_tmpMonthKey,_tmpComingIn,_tmpGoingOut,_tmpOwed,_tmpSavingFor,_tmpNextStep,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits reviews newest first by createdAt, again re-running after each change to season_reviews.
   */
  public override fun observeReviews(): Flow<List<SeasonReviewEntity>> {
    val _sql: String = "SELECT * FROM season_reviews ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("season_reviews")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfWentWell: Int = getColumnIndexOrThrow(_stmt, "wentWell")
        val _columnIndexOfLearned: Int = getColumnIndexOrThrow(_stmt, "learned")
        val _columnIndexOfCarryForward: Int = getColumnIndexOrThrow(_stmt, "carryForward")
        val _columnIndexOfSetDown: Int = getColumnIndexOrThrow(_stmt, "setDown")
        val _columnIndexOfAreaLines: Int = getColumnIndexOrThrow(_stmt, "areaLines")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SeasonReviewEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeasonReviewEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpWentWell: String
          _tmpWentWell = _stmt.getText(_columnIndexOfWentWell)
          val _tmpLearned: String
          _tmpLearned = _stmt.getText(_columnIndexOfLearned)
          val _tmpCarryForward: String
          _tmpCarryForward = _stmt.getText(_columnIndexOfCarryForward)
          val _tmpSetDown: String
          _tmpSetDown = _stmt.getText(_columnIndexOfSetDown)
          val _tmpAreaLines: String
          _tmpAreaLines = _stmt.getText(_columnIndexOfAreaLines)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              SeasonReviewEntity(_tmpId,_tmpLabel,_tmpWentWell,_tmpLearned,_tmpCarryForward,_tmpSetDown,_tmpAreaLines,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single review by id, returning null when no row matches.
   */
  public override suspend fun getReview(id: Long): SeasonReviewEntity? {
    val _sql: String = "SELECT * FROM season_reviews WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The caller's id fills the only placeholder, index 1, before the first step.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfWentWell: Int = getColumnIndexOrThrow(_stmt, "wentWell")
        val _columnIndexOfLearned: Int = getColumnIndexOrThrow(_stmt, "learned")
        val _columnIndexOfCarryForward: Int = getColumnIndexOrThrow(_stmt, "carryForward")
        val _columnIndexOfSetDown: Int = getColumnIndexOrThrow(_stmt, "setDown")
        val _columnIndexOfAreaLines: Int = getColumnIndexOrThrow(_stmt, "areaLines")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: SeasonReviewEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpWentWell: String
          _tmpWentWell = _stmt.getText(_columnIndexOfWentWell)
          val _tmpLearned: String
          _tmpLearned = _stmt.getText(_columnIndexOfLearned)
          val _tmpCarryForward: String
          _tmpCarryForward = _stmt.getText(_columnIndexOfCarryForward)
          val _tmpSetDown: String
          _tmpSetDown = _stmt.getText(_columnIndexOfSetDown)
          val _tmpAreaLines: String
          _tmpAreaLines = _stmt.getText(_columnIndexOfAreaLines)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              SeasonReviewEntity(_tmpId,_tmpLabel,_tmpWentWell,_tmpLearned,_tmpCarryForward,_tmpSetDown,_tmpAreaLines,_tmpCreatedAt)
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
   * One-shot copy of the observeAnchors query, using the same position-then-id order, for callers
   * that need one snapshot rather than a stream.
   */
  public override suspend fun allAnchors(): List<AnchorEntity> {
    val _sql: String = "SELECT * FROM anchors ORDER BY position, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnchorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnchorEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnchorEntity(_tmpId,_tmpText,_tmpPosition,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every what_matters row, not only id 1, with no ORDER BY, so the order of rows is left
   * to SQLite.
   */
  public override suspend fun allWhatMatters(): List<WhatMattersEntity> {
    val _sql: String = "SELECT * FROM what_matters"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatement: Int = getColumnIndexOrThrow(_stmt, "statement")
        val _columnIndexOfValueWords: Int = getColumnIndexOrThrow(_stmt, "valueWords")
        val _columnIndexOfRoles: Int = getColumnIndexOrThrow(_stmt, "roles")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WhatMattersEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WhatMattersEntity
          val _tmpId: Int
          // Narrowed to Int to match the entity id, in the same way as observeWhatMatters.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStatement: String
          _tmpStatement = _stmt.getText(_columnIndexOfStatement)
          val _tmpValueWords: String
          _tmpValueWords = _stmt.getText(_columnIndexOfValueWords)
          val _tmpRoles: String
          _tmpRoles = _stmt.getText(_columnIndexOfRoles)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WhatMattersEntity(_tmpId,_tmpStatement,_tmpValueWords,_tmpRoles,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first, with id breaking ties in createdAt, which is the reverse of the newest-first
   * order of observeWords.
   */
  public override suspend fun allWords(): List<WordsEntity> {
    val _sql: String = "SELECT * FROM words_to_keep ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WordsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WordsEntity(_tmpId,_tmpText,_tmpSource,_tmpArea,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ascending monthKey text order, the reverse of observeMoney.
   */
  public override suspend fun allMoney(): List<MoneyPictureEntity> {
    val _sql: String = "SELECT * FROM money_pictures ORDER BY monthKey"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMonthKey: Int = getColumnIndexOrThrow(_stmt, "monthKey")
        val _columnIndexOfComingIn: Int = getColumnIndexOrThrow(_stmt, "comingIn")
        val _columnIndexOfGoingOut: Int = getColumnIndexOrThrow(_stmt, "goingOut")
        val _columnIndexOfOwed: Int = getColumnIndexOrThrow(_stmt, "owed")
        val _columnIndexOfSavingFor: Int = getColumnIndexOrThrow(_stmt, "savingFor")
        val _columnIndexOfNextStep: Int = getColumnIndexOrThrow(_stmt, "nextStep")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MoneyPictureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MoneyPictureEntity
          val _tmpMonthKey: String
          _tmpMonthKey = _stmt.getText(_columnIndexOfMonthKey)
          val _tmpComingIn: String
          _tmpComingIn = _stmt.getText(_columnIndexOfComingIn)
          val _tmpGoingOut: String
          _tmpGoingOut = _stmt.getText(_columnIndexOfGoingOut)
          val _tmpOwed: String
          _tmpOwed = _stmt.getText(_columnIndexOfOwed)
          val _tmpSavingFor: String
          _tmpSavingFor = _stmt.getText(_columnIndexOfSavingFor)
          val _tmpNextStep: String
          _tmpNextStep = _stmt.getText(_columnIndexOfNextStep)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              MoneyPictureEntity(_tmpMonthKey,_tmpComingIn,_tmpGoingOut,_tmpOwed,_tmpSavingFor,_tmpNextStep,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest reviews first with id as tie-break, while observeReviews lists newest first.
   */
  public override suspend fun allReviews(): List<SeasonReviewEntity> {
    val _sql: String = "SELECT * FROM season_reviews ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfWentWell: Int = getColumnIndexOrThrow(_stmt, "wentWell")
        val _columnIndexOfLearned: Int = getColumnIndexOrThrow(_stmt, "learned")
        val _columnIndexOfCarryForward: Int = getColumnIndexOrThrow(_stmt, "carryForward")
        val _columnIndexOfSetDown: Int = getColumnIndexOrThrow(_stmt, "setDown")
        val _columnIndexOfAreaLines: Int = getColumnIndexOrThrow(_stmt, "areaLines")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SeasonReviewEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeasonReviewEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpWentWell: String
          _tmpWentWell = _stmt.getText(_columnIndexOfWentWell)
          val _tmpLearned: String
          _tmpLearned = _stmt.getText(_columnIndexOfLearned)
          val _tmpCarryForward: String
          _tmpCarryForward = _stmt.getText(_columnIndexOfCarryForward)
          val _tmpSetDown: String
          _tmpSetDown = _stmt.getText(_columnIndexOfSetDown)
          val _tmpAreaLines: String
          _tmpAreaLines = _stmt.getText(_columnIndexOfAreaLines)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              SeasonReviewEntity(_tmpId,_tmpLabel,_tmpWentWell,_tmpLearned,_tmpCarryForward,_tmpSetDown,_tmpAreaLines,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a month by its key alone, so a caller does not have to build a full
   * MoneyPictureEntity; it runs in a write transaction like the adapter-based deletes.
   */
  public override suspend fun deleteMoneyByKey(monthKey: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM money_pictures WHERE monthKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // monthKey fills the single placeholder; an unknown key matches no row and deletes nothing.
      _stmt.bindText(_argIndex, monthKey)
      // A single step executes the DELETE; its result is not checked because the statement returns
      // no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list, telling Room that this DAO needs no type
   * converters, since every column is bound and read as a Long or as text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
