/*
 * Sets up the Room database behind PadsDatabase. It hands Room an open delegate that creates,
 * drops and checks 22 tables, an invalidation tracker that watches those same tables, and lazily
 * built DAO objects that all share this database instance. When Room opens the file, it calls the
 * delegate in a fixed order: createAllTables for a new file, onPreMigrate and onValidateSchema
 * around any migration, then onOpen to start change tracking. The table names in createAllTables,
 * dropAllTables, onValidateSchema and createInvalidationTracker match one for one. A table left
 * out of one of these lists would not be created, dropped, checked or observed.
 */
package com.beltenix.pads.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The suppressed warnings cover unchecked casts, redundant projections and uses of deprecated or
 * soon-removed members; suppressing them has no effect at runtime.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
/**
 * Supplies the schema and DAO instances for PadsDatabase. Every DAO is built with this same object
 * as its database, so all DAOs use one set of connections and one invalidation tracker.
 */
public class PadsDatabase_Impl : PadsDatabase() {
  /**
   * Each DAO field is a Kotlin lazy in its default synchronized mode. The implementation is built
   * on the first call of its accessor at the end of the class, and only once even if several
   * threads call at the same moment. Every later call returns that same instance, and the nine
   * fields that follow use the same pattern.
   */
  private val _checkInDao: Lazy<CheckInDao> = lazy {
    CheckInDao_Impl(this)
  }

  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  private val _weightDao: Lazy<WeightDao> = lazy {
    WeightDao_Impl(this)
  }

  private val _lifeDao: Lazy<LifeDao> = lazy {
    LifeDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _resourceDao: Lazy<ResourceDao> = lazy {
    ResourceDao_Impl(this)
  }

  private val _toolsDao: Lazy<ToolsDao> = lazy {
    ToolsDao_Impl(this)
  }

  private val _catchUpDao: Lazy<CatchUpDao> = lazy {
    CatchUpDao_Impl(this)
  }

  private val _sharingDao: Lazy<SharingDao> = lazy {
    SharingDao_Impl(this)
  }

  private val _packDao: Lazy<PackDao> = lazy {
    PackDao_Impl(this)
  }

  /**
   * Returns the object Room calls over the life of the database file: table creation for a new
   * file, dropping for destructive rebuilds, schema checks after migration, and setup on each
   * open. The delegate keeps no state of its own; every method works only on the connection it is
   * given.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version from PadsDatabase. The first hash string is the
    // identity that createAllTables stores in room_master_table, and on later opens Room compares
    // the stored value with it to detect a schema change made without a version change. The second
    // string is a legacy identity that Room also accepts in that comparison.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(PadsDatabase.VERSION,
        "a09ccdfdc6f619d0fa0594d34b0c6f6f", "79cdf53068419bcbcf8af7b8f054755b") {
      // Creates every table and index and writes the identity row; Room runs this on a new file
      // and again after dropAllTables during a destructive rebuild. Each statement uses IF NOT
      // EXISTS. On a file that already has some of these tables, those tables and their rows are
      // left as they are, and a table with a different layout is not changed here.
      public override fun createAllTables(connection: SQLiteConnection) {
        // localDay alone is the key, so the table holds at most one check-in per localDay value,
        // and energy is the only nullable column. A write with a localDay already present hits the
        // key constraint, and the DAO statement's conflict handling decides what happens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checkins` (`localDay` TEXT NOT NULL, `mood` TEXT NOT NULL, `energy` TEXT, `tags` TEXT NOT NULL, `note` TEXT NOT NULL, `timezone` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localDay`))")
        // AUTOINCREMENT makes SQLite give each new row an id larger than any id ever used in this
        // table, so an id freed by a delete is not handed out again. dueDay, threeDay and
        // completedAt may be NULL; every other column must be set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `details` TEXT NOT NULL, `tag` TEXT NOT NULL, `state` TEXT NOT NULL, `dueDay` TEXT, `threeDay` TEXT, `threeOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completedAt` INTEGER)")
        // These two index names must match the TableInfo.Index entries built for tasks in
        // onValidateSchema, otherwise validation reports tasks as mismatched.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_state` ON `tasks` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_threeDay` ON `tasks` (`threeDay`)")
        // linkedTaskId is a nullable INTEGER with no foreign key. SQLite does not check that it
        // names an existing row in tasks, and does not clear it when that task is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weights` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `details` TEXT NOT NULL, `impact` INTEGER NOT NULL, `status` TEXT NOT NULL, `nextStep` TEXT NOT NULL, `linkedTaskId` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // horizon is the only column here with a DEFAULT. An INSERT that leaves horizon out still
        // meets NOT NULL by taking the '' default, and the same default appears in the expected
        // TableInfo, so validation checks it too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `why` TEXT NOT NULL, `targetDay` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `horizon` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_goals_category` ON `goals` (`category`)")
        // cue is the last column and has a '' default, like goals.horizon. archived is stored as
        // an INTEGER, and weekdays and timesPerWeek are NOT NULL integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `habits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `name` TEXT NOT NULL, `scheduleType` TEXT NOT NULL, `weekdays` INTEGER NOT NULL, `timesPerWeek` INTEGER NOT NULL, `createdDay` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `cue` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_habits_category` ON `habits` (`category`)")
        // The compound key (habitId, localDay) allows one entry per habit per localDay. For
        // example, habit 3 can have rows for two different days but not two rows for the same day.
        // habitId has no foreign key to habits, so entries are not removed along with their habit.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `habit_entries` (`habitId` INTEGER NOT NULL, `localDay` TEXT NOT NULL, `state` TEXT NOT NULL, `timezone` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`habitId`, `localDay`))")
        // habitId leads the compound key, so a search on localDay alone cannot use the key's
        // ordering; this separate index on localDay serves those searches.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_habit_entries_localDay` ON `habit_entries` (`localDay`)")
        // position is a plain NOT NULL integer with no uniqueness rule, so the database accepts
        // two contacts with the same position. knowsListed is stored as an INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `whatsapp` TEXT NOT NULL, `signal` TEXT NOT NULL, `phone` TEXT NOT NULL, `preferred` TEXT NOT NULL, `availability` TEXT NOT NULL, `knowsListed` INTEGER NOT NULL, `position` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reflections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `prompt` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Only file metadata is stored here: fileName, mimeType and sizeBytes are NOT NULL
        // columns, and no column holds the file's contents.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `resources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // area_notes can hold many notes per area, found through the area index below.
        // steadying_plans, by contrast, is keyed on area, so it holds at most one plan per area
        // value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `area_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `area` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_area_notes_area` ON `area_notes` (`area`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steadying_plans` (`area` TEXT NOT NULL, `notice` TEXT NOT NULL, `action` TEXT NOT NULL, `talkTo` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`area`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `anchors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Unlike the AUTOINCREMENT tables, id here is a plain INTEGER NOT NULL PRIMARY KEY. SQLite
        // keeps no sequence for it, and each id value names at most one row; sharing_identity uses
        // the same form.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `what_matters` (`id` INTEGER NOT NULL, `statement` TEXT NOT NULL, `valueWords` TEXT NOT NULL, `roles` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `words_to_keep` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `source` TEXT NOT NULL, `area` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // monthKey is a TEXT key, so there is one row per monthKey value. comingIn, goingOut, owed
        // and savingFor are TEXT columns, so the database applies no numeric typing or checks to
        // them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `money_pictures` (`monthKey` TEXT NOT NULL, `comingIn` TEXT NOT NULL, `goingOut` TEXT NOT NULL, `owed` TEXT NOT NULL, `savingFor` TEXT NOT NULL, `nextStep` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`monthKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `season_reviews` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `wentWell` TEXT NOT NULL, `learned` TEXT NOT NULL, `carryForward` TEXT NOT NULL, `setDown` TEXT NOT NULL, `areaLines` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // contactId is nullable and has no foreign key, while contactName is NOT NULL and stored
        // separately, so a catch-up keeps a name even when contactId is NULL. sharedAt is the only
        // other nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catch_ups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactId` INTEGER, `contactName` TEXT NOT NULL, `goingWell` TEXT NOT NULL, `onMyMind` TEXT NOT NULL, `talkAbout` TEXT NOT NULL, `tryNext` TEXT NOT NULL, `goals` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sharedAt` INTEGER)")
        // The two signing columns have '' defaults, so an INSERT that names only the first four
        // columns still meets NOT NULL. The same defaults are expected for this table in
        // onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sharing_identity` (`id` INTEGER NOT NULL, `privateKeyset` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `signingKeyset` TEXT NOT NULL DEFAULT '', `signingPublicKey` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // The compound key (itemType, itemId) allows one share row per item of a given type, so
        // the same itemId under two different itemType values gives two rows. The last four
        // columns have defaults ('SYNCED', '', 0, 0) that fill them when an insert leaves them
        // out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shares` (`itemType` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `remoteId` TEXT NOT NULL, `mentorshipId` TEXT NOT NULL, `recipientId` TEXT NOT NULL, `recipientName` TEXT NOT NULL, `permission` TEXT NOT NULL, `itemKey` TEXT NOT NULL, `recipientKeyFp` TEXT NOT NULL, `pushedHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `seenCommentsAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'SYNCED', `problem` TEXT NOT NULL DEFAULT '', `remoteVersion` INTEGER NOT NULL DEFAULT 0, `stateAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`itemType`, `itemId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `share_summaries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `fromDay` TEXT NOT NULL, `toDay` TEXT NOT NULL, `payload` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // id is a TEXT primary key, so packs are identified by a string rather than a row number;
        // version is stored next to it as an INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_packs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `description` TEXT NOT NULL, `version` INTEGER NOT NULL, `audience` TEXT NOT NULL, `importedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // packId is TEXT to match content_packs.id but has no foreign key. SQLite neither checks
        // that the pack exists nor deletes a pack's guides with it. The index on packId serves
        // per-pack lookups.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pack_guides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packId` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `minutes` INTEGER NOT NULL, `summary` TEXT NOT NULL, `more` TEXT NOT NULL, `furtherReading` TEXT NOT NULL, `position` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pack_guides_packId` ON `pack_guides` (`packId`)")
        // room_master_table is Room's bookkeeping table and is left out of both dropAllTables and
        // the invalidation tracker. INSERT OR REPLACE rewrites its single fixed row, so running
        // createAllTables again still leaves one identity row, holding the same hash as the first
        // string given to RoomOpenDelegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a09ccdfdc6f619d0fa0594d34b0c6f6f')")
      }

      // Drops every entity table with all its rows, and SQLite removes each table's indices along
      // with it; Room calls this when it falls back to a destructive rebuild, and createAllTables
      // runs afterwards. No table declares a foreign key, so the order of the drops does not
      // matter. IF EXISTS lets the call succeed on a file that lacks some of the tables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `checkins`")
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `weights`")
        connection.execSQL("DROP TABLE IF EXISTS `goals`")
        connection.execSQL("DROP TABLE IF EXISTS `habits`")
        connection.execSQL("DROP TABLE IF EXISTS `habit_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `reflections`")
        connection.execSQL("DROP TABLE IF EXISTS `resources`")
        connection.execSQL("DROP TABLE IF EXISTS `area_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `steadying_plans`")
        connection.execSQL("DROP TABLE IF EXISTS `anchors`")
        connection.execSQL("DROP TABLE IF EXISTS `what_matters`")
        connection.execSQL("DROP TABLE IF EXISTS `words_to_keep`")
        connection.execSQL("DROP TABLE IF EXISTS `money_pictures`")
        connection.execSQL("DROP TABLE IF EXISTS `season_reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `catch_ups`")
        connection.execSQL("DROP TABLE IF EXISTS `sharing_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `shares`")
        connection.execSQL("DROP TABLE IF EXISTS `share_summaries`")
        connection.execSQL("DROP TABLE IF EXISTS `content_packs`")
        connection.execSQL("DROP TABLE IF EXISTS `pack_guides`")
      }

      // Left empty: a new file gets only the empty tables and the identity row written by
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration. It prepares the invalidation tracker on
      // this connection, so that writes to the tables named in createInvalidationTracker are
      // reported to queries observing them.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes Room's FTS content-sync triggers, so migrations
      // can change tables without those triggers firing. None of the tables here is an FTS table,
      // and onPostMigrate below recreates nothing.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in the same order as createAllTables. For each one, it builds the
      // expected TableInfo, reads the actual one from the connection with read, and compares the
      // two. It returns at the first mismatch with a message naming the table, its entity class
      // and both descriptions, so later tables are not checked. Room treats a false result as a
      // failed migration and does not open the database; a valid result is returned only when all
      // 22 tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCheckins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are: name, declared type, NOT NULL flag, position in the primary
        // key (0 when not part of it, otherwise 1-based), default SQL text and origin. localDay
        // has position 1 as the sole key column, and energy is the only column here whose NOT NULL
        // flag is false.
        _columnsCheckins.put("localDay", TableInfo.Column("localDay", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("mood", TableInfo.Column("mood", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("energy", TableInfo.Column("energy", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // checkins declares neither foreign keys nor indices, so both expected sets stay empty.
        // read also collects the table's actual indices, so an extra index created on disk for
        // checkins would make the comparison fail.
        val _foreignKeysCheckins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCheckins: TableInfo = TableInfo("checkins", _columnsCheckins, _foreignKeysCheckins,
            _indicesCheckins)
        val _existingCheckins: TableInfo = read(connection, "checkins")
        // equals compares table name, columns, foreign keys and indices. A column whose type
        // affinity, NOT NULL flag or key position differs is enough to fail.
        if (!_infoCheckins.equals(_existingCheckins)) {
          // The failure text is two trimMargin blocks with the expected and found TableInfo
          // printed between them; every table below builds its message the same way.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |checkins(com.beltenix.pads.data.db.CheckInEntity).
              | Expected:
              |""".trimMargin() + _infoCheckins + """
              |
              | Found:
              |""".trimMargin() + _existingCheckins)
        }
        // tasks has eleven expected columns. id is the only key column, at position 1, and dueDay,
        // threeDay and completedAt are the three passed false for NOT NULL, as in the CREATE
        // TABLE.
        val _columnsTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTasks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("details", TableInfo.Column("details", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("dueDay", TableInfo.Column("dueDay", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("threeDay", TableInfo.Column("threeDay", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("threeOrder", TableInfo.Column("threeOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are: name, unique flag, column list and sort orders. Both tasks
        // indices are non-unique, single-column and ascending, which is what a plain CREATE INDEX
        // on one column produces.
        _indicesTasks.add(TableInfo.Index("index_tasks_state", false, listOf("state"),
            listOf("ASC")))
        _indicesTasks.add(TableInfo.Index("index_tasks_threeDay", false, listOf("threeDay"),
            listOf("ASC")))
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks,
            _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |tasks(com.beltenix.pads.data.db.TaskEntity).
              | Expected:
              |""".trimMargin() + _infoTasks + """
              |
              | Found:
              |""".trimMargin() + _existingTasks)
        }
        val _columnsWeights: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWeights.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("details", TableInfo.Column("details", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("impact", TableInfo.Column("impact", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("nextStep", TableInfo.Column("nextStep", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // linkedTaskId is passed false for NOT NULL, matching its nullable column in
        // createAllTables. Changing only one of the two makes weights fail validation.
        _columnsWeights.put("linkedTaskId", TableInfo.Column("linkedTaskId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeights.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeights: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeights: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWeights: TableInfo = TableInfo("weights", _columnsWeights, _foreignKeysWeights,
            _indicesWeights)
        val _existingWeights: TableInfo = read(connection, "weights")
        if (!_infoWeights.equals(_existingWeights)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |weights(com.beltenix.pads.data.db.WeightEntity).
              | Expected:
              |""".trimMargin() + _infoWeights + """
              |
              | Found:
              |""".trimMargin() + _existingWeights)
        }
        val _columnsGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGoals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("why", TableInfo.Column("why", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("targetDay", TableInfo.Column("targetDay", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the SQL text "''". A goals table on disk whose horizon column
        // lacks that default is reported as a mismatch even if every other part agrees.
        _columnsGoals.put("horizon", TableInfo.Column("horizon", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGoals.add(TableInfo.Index("index_goals_category", false, listOf("category"),
            listOf("ASC")))
        val _infoGoals: TableInfo = TableInfo("goals", _columnsGoals, _foreignKeysGoals,
            _indicesGoals)
        val _existingGoals: TableInfo = read(connection, "goals")
        if (!_infoGoals.equals(_existingGoals)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |goals(com.beltenix.pads.data.db.GoalEntity).
              | Expected:
              |""".trimMargin() + _infoGoals + """
              |
              | Found:
              |""".trimMargin() + _existingGoals)
        }
        val _columnsHabits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHabits.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("scheduleType", TableInfo.Column("scheduleType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("weekdays", TableInfo.Column("weekdays", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("timesPerWeek", TableInfo.Column("timesPerWeek", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("createdDay", TableInfo.Column("createdDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The same default rule as goals.horizon applies to cue, so the habits table on disk must
        // carry the '' default on cue.
        _columnsHabits.put("cue", TableInfo.Column("cue", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHabits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHabits: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHabits.add(TableInfo.Index("index_habits_category", false, listOf("category"),
            listOf("ASC")))
        val _infoHabits: TableInfo = TableInfo("habits", _columnsHabits, _foreignKeysHabits,
            _indicesHabits)
        val _existingHabits: TableInfo = read(connection, "habits")
        if (!_infoHabits.equals(_existingHabits)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |habits(com.beltenix.pads.data.db.HabitEntity).
              | Expected:
              |""".trimMargin() + _infoHabits + """
              |
              | Found:
              |""".trimMargin() + _existingHabits)
        }
        val _columnsHabitEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 record the order in PRIMARY KEY(habitId, localDay). A key declared
        // as (localDay, habitId) would give positions 2 and 1 and fail validation.
        _columnsHabitEntries.put("habitId", TableInfo.Column("habitId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitEntries.put("localDay", TableInfo.Column("localDay", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitEntries.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitEntries.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHabitEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHabitEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // This expected index is the non-unique ascending index on localDay; the compound key
        // itself is checked through the column positions, not through this set.
        _indicesHabitEntries.add(TableInfo.Index("index_habit_entries_localDay", false,
            listOf("localDay"), listOf("ASC")))
        val _infoHabitEntries: TableInfo = TableInfo("habit_entries", _columnsHabitEntries,
            _foreignKeysHabitEntries, _indicesHabitEntries)
        val _existingHabitEntries: TableInfo = read(connection, "habit_entries")
        if (!_infoHabitEntries.equals(_existingHabitEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |habit_entries(com.beltenix.pads.data.db.HabitEntryEntity).
              | Expected:
              |""".trimMargin() + _infoHabitEntries + """
              |
              | Found:
              |""".trimMargin() + _existingHabitEntries)
        }
        // contacts has ten columns, all NOT NULL, with id as the only key column. An added or
        // removed column on disk shows up here as a column-map mismatch.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("whatsapp", TableInfo.Column("whatsapp", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("signal", TableInfo.Column("signal", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("preferred", TableInfo.Column("preferred", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("availability", TableInfo.Column("availability", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("knowsListed", TableInfo.Column("knowsListed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contacts(com.beltenix.pads.data.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // reflections, resources, anchors and words_to_keep follow the same plain shape: an
        // INTEGER id at key position 1, NOT NULL columns, and no foreign keys or indices.
        val _columnsReflections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReflections.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReflections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReflections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReflections: TableInfo = TableInfo("reflections", _columnsReflections,
            _foreignKeysReflections, _indicesReflections)
        val _existingReflections: TableInfo = read(connection, "reflections")
        if (!_infoReflections.equals(_existingReflections)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |reflections(com.beltenix.pads.data.db.ReflectionEntity).
              | Expected:
              |""".trimMargin() + _infoReflections + """
              |
              | Found:
              |""".trimMargin() + _existingReflections)
        }
        val _columnsResources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResources.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResources.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesResources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoResources: TableInfo = TableInfo("resources", _columnsResources,
            _foreignKeysResources, _indicesResources)
        val _existingResources: TableInfo = read(connection, "resources")
        if (!_infoResources.equals(_existingResources)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |resources(com.beltenix.pads.data.db.ResourceEntity).
              | Expected:
              |""".trimMargin() + _infoResources + """
              |
              | Found:
              |""".trimMargin() + _existingResources)
        }
        // area_notes is the only table among the note-style tables that expects an index, the one
        // on area created in createAllTables.
        val _columnsAreaNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAreaNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAreaNotes.put("area", TableInfo.Column("area", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAreaNotes.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAreaNotes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAreaNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAreaNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAreaNotes.add(TableInfo.Index("index_area_notes_area", false, listOf("area"),
            listOf("ASC")))
        val _infoAreaNotes: TableInfo = TableInfo("area_notes", _columnsAreaNotes,
            _foreignKeysAreaNotes, _indicesAreaNotes)
        val _existingAreaNotes: TableInfo = read(connection, "area_notes")
        if (!_infoAreaNotes.equals(_existingAreaNotes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |area_notes(com.beltenix.pads.data.db.AreaNoteEntity).
              | Expected:
              |""".trimMargin() + _infoAreaNotes + """
              |
              | Found:
              |""".trimMargin() + _existingAreaNotes)
        }
        val _columnsSteadyingPlans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // area is a TEXT column at key position 1 here, unlike area_notes, where area is a plain
        // indexed column.
        _columnsSteadyingPlans.put("area", TableInfo.Column("area", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSteadyingPlans.put("notice", TableInfo.Column("notice", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSteadyingPlans.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSteadyingPlans.put("talkTo", TableInfo.Column("talkTo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSteadyingPlans.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteadyingPlans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSteadyingPlans: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSteadyingPlans: TableInfo = TableInfo("steadying_plans", _columnsSteadyingPlans,
            _foreignKeysSteadyingPlans, _indicesSteadyingPlans)
        val _existingSteadyingPlans: TableInfo = read(connection, "steadying_plans")
        if (!_infoSteadyingPlans.equals(_existingSteadyingPlans)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |steadying_plans(com.beltenix.pads.data.db.SteadyingPlanEntity).
              | Expected:
              |""".trimMargin() + _infoSteadyingPlans + """
              |
              | Found:
              |""".trimMargin() + _existingSteadyingPlans)
        }
        val _columnsAnchors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnchors.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnchors.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnchors.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnchors.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnchors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnchors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnchors: TableInfo = TableInfo("anchors", _columnsAnchors, _foreignKeysAnchors,
            _indicesAnchors)
        val _existingAnchors: TableInfo = read(connection, "anchors")
        if (!_infoAnchors.equals(_existingAnchors)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |anchors(com.beltenix.pads.data.db.AnchorEntity).
              | Expected:
              |""".trimMargin() + _infoAnchors + """
              |
              | Found:
              |""".trimMargin() + _existingAnchors)
        }
        val _columnsWhatMatters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is expected as NOT NULL at key position 1, which matches the INTEGER NOT NULL PRIMARY
        // KEY declaration without AUTOINCREMENT.
        _columnsWhatMatters.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWhatMatters.put("statement", TableInfo.Column("statement", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWhatMatters.put("valueWords", TableInfo.Column("valueWords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWhatMatters.put("roles", TableInfo.Column("roles", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWhatMatters.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWhatMatters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWhatMatters: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWhatMatters: TableInfo = TableInfo("what_matters", _columnsWhatMatters,
            _foreignKeysWhatMatters, _indicesWhatMatters)
        val _existingWhatMatters: TableInfo = read(connection, "what_matters")
        if (!_infoWhatMatters.equals(_existingWhatMatters)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |what_matters(com.beltenix.pads.data.db.WhatMattersEntity).
              | Expected:
              |""".trimMargin() + _infoWhatMatters + """
              |
              | Found:
              |""".trimMargin() + _existingWhatMatters)
        }
        val _columnsWordsToKeep: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWordsToKeep.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWordsToKeep.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWordsToKeep.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWordsToKeep.put("area", TableInfo.Column("area", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWordsToKeep.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordsToKeep: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWordsToKeep: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWordsToKeep: TableInfo = TableInfo("words_to_keep", _columnsWordsToKeep,
            _foreignKeysWordsToKeep, _indicesWordsToKeep)
        val _existingWordsToKeep: TableInfo = read(connection, "words_to_keep")
        if (!_infoWordsToKeep.equals(_existingWordsToKeep)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |words_to_keep(com.beltenix.pads.data.db.WordsEntity).
              | Expected:
              |""".trimMargin() + _infoWordsToKeep + """
              |
              | Found:
              |""".trimMargin() + _existingWordsToKeep)
        }
        val _columnsMoneyPictures: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // monthKey is the TEXT key at position 1; the remaining six columns are all NOT NULL with
        // no defaults.
        _columnsMoneyPictures.put("monthKey", TableInfo.Column("monthKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("comingIn", TableInfo.Column("comingIn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("goingOut", TableInfo.Column("goingOut", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("owed", TableInfo.Column("owed", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("savingFor", TableInfo.Column("savingFor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("nextStep", TableInfo.Column("nextStep", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoneyPictures.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMoneyPictures: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMoneyPictures: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMoneyPictures: TableInfo = TableInfo("money_pictures", _columnsMoneyPictures,
            _foreignKeysMoneyPictures, _indicesMoneyPictures)
        val _existingMoneyPictures: TableInfo = read(connection, "money_pictures")
        if (!_infoMoneyPictures.equals(_existingMoneyPictures)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |money_pictures(com.beltenix.pads.data.db.MoneyPictureEntity).
              | Expected:
              |""".trimMargin() + _infoMoneyPictures + """
              |
              | Found:
              |""".trimMargin() + _existingMoneyPictures)
        }
        val _columnsSeasonReviews: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeasonReviews.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("wentWell", TableInfo.Column("wentWell", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("learned", TableInfo.Column("learned", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("carryForward", TableInfo.Column("carryForward", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("setDown", TableInfo.Column("setDown", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("areaLines", TableInfo.Column("areaLines", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeasonReviews.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeasonReviews: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeasonReviews: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeasonReviews: TableInfo = TableInfo("season_reviews", _columnsSeasonReviews,
            _foreignKeysSeasonReviews, _indicesSeasonReviews)
        val _existingSeasonReviews: TableInfo = read(connection, "season_reviews")
        if (!_infoSeasonReviews.equals(_existingSeasonReviews)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |season_reviews(com.beltenix.pads.data.db.SeasonReviewEntity).
              | Expected:
              |""".trimMargin() + _infoSeasonReviews + """
              |
              | Found:
              |""".trimMargin() + _existingSeasonReviews)
        }
        val _columnsCatchUps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatchUps.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // contactId and sharedAt are the two columns passed false for NOT NULL in catch_ups,
        // matching the two nullable columns in its CREATE TABLE.
        _columnsCatchUps.put("contactId", TableInfo.Column("contactId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("contactName", TableInfo.Column("contactName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("goingWell", TableInfo.Column("goingWell", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("onMyMind", TableInfo.Column("onMyMind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("talkAbout", TableInfo.Column("talkAbout", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("tryNext", TableInfo.Column("tryNext", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("goals", TableInfo.Column("goals", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatchUps.put("sharedAt", TableInfo.Column("sharedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatchUps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatchUps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatchUps: TableInfo = TableInfo("catch_ups", _columnsCatchUps, _foreignKeysCatchUps,
            _indicesCatchUps)
        val _existingCatchUps: TableInfo = read(connection, "catch_ups")
        if (!_infoCatchUps.equals(_existingCatchUps)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |catch_ups(com.beltenix.pads.data.db.CatchUpEntity).
              | Expected:
              |""".trimMargin() + _infoCatchUps + """
              |
              | Found:
              |""".trimMargin() + _existingCatchUps)
        }
        val _columnsSharingIdentity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSharingIdentity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSharingIdentity.put("privateKeyset", TableInfo.Column("privateKeyset", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSharingIdentity.put("publicKey", TableInfo.Column("publicKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSharingIdentity.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // signingKeyset and signingPublicKey expect the "''" default, so a sharing_identity table
        // on disk without those defaults fails validation.
        _columnsSharingIdentity.put("signingKeyset", TableInfo.Column("signingKeyset", "TEXT", true,
            0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSharingIdentity.put("signingPublicKey", TableInfo.Column("signingPublicKey", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSharingIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSharingIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSharingIdentity: TableInfo = TableInfo("sharing_identity",
            _columnsSharingIdentity, _foreignKeysSharingIdentity, _indicesSharingIdentity)
        val _existingSharingIdentity: TableInfo = read(connection, "sharing_identity")
        if (!_infoSharingIdentity.equals(_existingSharingIdentity)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sharing_identity(com.beltenix.pads.data.db.SharingIdentityEntity).
              | Expected:
              |""".trimMargin() + _infoSharingIdentity + """
              |
              | Found:
              |""".trimMargin() + _existingSharingIdentity)
        }
        val _columnsShares: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // itemType takes key position 1 and itemId position 2, in the order of PRIMARY
        // KEY(itemType, itemId).
        _columnsShares.put("itemType", TableInfo.Column("itemType", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("mentorshipId", TableInfo.Column("mentorshipId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("recipientId", TableInfo.Column("recipientId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("recipientName", TableInfo.Column("recipientName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("permission", TableInfo.Column("permission", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("itemKey", TableInfo.Column("itemKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("recipientKeyFp", TableInfo.Column("recipientKeyFp", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("pushedHash", TableInfo.Column("pushedHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("seenCommentsAt", TableInfo.Column("seenCommentsAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The four defaults are compared as SQL text: 'SYNCED' with its quotes, '' for problem,
        // and 0 for remoteVersion and stateAt, exactly as written in the CREATE TABLE for shares.
        _columnsShares.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'SYNCED'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("problem", TableInfo.Column("problem", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("remoteVersion", TableInfo.Column("remoteVersion", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsShares.put("stateAt", TableInfo.Column("stateAt", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShares: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShares: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoShares: TableInfo = TableInfo("shares", _columnsShares, _foreignKeysShares,
            _indicesShares)
        val _existingShares: TableInfo = read(connection, "shares")
        if (!_infoShares.equals(_existingShares)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |shares(com.beltenix.pads.data.db.ShareEntity).
              | Expected:
              |""".trimMargin() + _infoShares + """
              |
              | Found:
              |""".trimMargin() + _existingShares)
        }
        // share_summaries stores fromDay, toDay and payload as NOT NULL TEXT, with no index, so
        // the expected index set stays empty.
        val _columnsShareSummaries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShareSummaries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShareSummaries.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShareSummaries.put("fromDay", TableInfo.Column("fromDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShareSummaries.put("toDay", TableInfo.Column("toDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShareSummaries.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShareSummaries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShareSummaries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShareSummaries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoShareSummaries: TableInfo = TableInfo("share_summaries", _columnsShareSummaries,
            _foreignKeysShareSummaries, _indicesShareSummaries)
        val _existingShareSummaries: TableInfo = read(connection, "share_summaries")
        if (!_infoShareSummaries.equals(_existingShareSummaries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |share_summaries(com.beltenix.pads.data.db.ShareSummaryEntity).
              | Expected:
              |""".trimMargin() + _infoShareSummaries + """
              |
              | Found:
              |""".trimMargin() + _existingShareSummaries)
        }
        val _columnsContentPacks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Unlike the other id columns, this key is expected as TEXT; an INTEGER key on disk would
        // fail the type-affinity comparison.
        _columnsContentPacks.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("audience", TableInfo.Column("audience", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentPacks.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentPacks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentPacks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContentPacks: TableInfo = TableInfo("content_packs", _columnsContentPacks,
            _foreignKeysContentPacks, _indicesContentPacks)
        val _existingContentPacks: TableInfo = read(connection, "content_packs")
        if (!_infoContentPacks.equals(_existingContentPacks)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |content_packs(com.beltenix.pads.data.db.ContentPackEntity).
              | Expected:
              |""".trimMargin() + _infoContentPacks + """
              |
              | Found:
              |""".trimMargin() + _existingContentPacks)
        }
        val _columnsPackGuides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPackGuides.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("packId", TableInfo.Column("packId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("more", TableInfo.Column("more", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("furtherReading", TableInfo.Column("furtherReading", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackGuides.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPackGuides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPackGuides: MutableSet<TableInfo.Index> = mutableSetOf()
        // The packId index is the only expected index for pack_guides. No foreign key is expected,
        // matching the CREATE TABLE.
        _indicesPackGuides.add(TableInfo.Index("index_pack_guides_packId", false, listOf("packId"),
            listOf("ASC")))
        val _infoPackGuides: TableInfo = TableInfo("pack_guides", _columnsPackGuides,
            _foreignKeysPackGuides, _indicesPackGuides)
        val _existingPackGuides: TableInfo = read(connection, "pack_guides")
        if (!_infoPackGuides.equals(_existingPackGuides)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |pack_guides(com.beltenix.pads.data.db.PackGuideEntity).
              | Expected:
              |""".trimMargin() + _infoPackGuides + """
              |
              | Found:
              |""".trimMargin() + _existingPackGuides)
        }
        // This is reached only when all 22 tables matched; a valid result carries a null message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that records which tables a write touched, so queries observing a table can
   * be told when it changes. The shadow-table map is empty because no table here is an FTS table,
   * and the view map is empty because no database view is declared. The 22 names match the tables
   * from createAllTables; a table left off this list would never notify its observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "checkins", "tasks", "weights",
        "goals", "habits", "habit_entries", "contacts", "reflections", "resources", "area_notes",
        "steadying_plans", "anchors", "what_matters", "words_to_keep", "money_pictures",
        "season_reviews", "catch_ups", "sharing_identity", "shares", "share_summaries",
        "content_packs", "pack_guides")
  }

  /**
   * Maps each of the ten DAO interfaces to the converter classes that its implementation reports
   * needing from the builder. When the database is set up, Room looks for an instance of each
   * listed class among the converters given to the builder, and fails if one is missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CheckInDao::class, CheckInDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WeightDao::class, WeightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LifeDao::class, LifeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ResourceDao::class, ResourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ToolsDao::class, ToolsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatchUpDao::class, CatchUpDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SharingDao::class, SharingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PackDao::class, PackDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no AutoMigrationSpec instance has to be supplied when the database is
   * built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations. Upgrading a file from an older VERSION therefore depends on migrations
   * given to the builder or on destructive fallback; with neither, Room refuses to open the file.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily built DAO. The first call on any thread builds it, and later
   * calls return the same instance; the nine accessors below follow the same pattern.
   */
  public override fun checkIns(): CheckInDao = _checkInDao.value

  public override fun tasks(): TaskDao = _taskDao.value

  public override fun weights(): WeightDao = _weightDao.value

  public override fun life(): LifeDao = _lifeDao.value

  public override fun contacts(): ContactDao = _contactDao.value

  public override fun resources(): ResourceDao = _resourceDao.value

  public override fun tools(): ToolsDao = _toolsDao.value

  public override fun catchUps(): CatchUpDao = _catchUpDao.value

  public override fun sharing(): SharingDao = _sharingDao.value

  public override fun packs(): PackDao = _packDao.value
}
