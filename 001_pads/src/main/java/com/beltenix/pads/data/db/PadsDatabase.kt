/*
 * Room database holding the app's twenty-two entity tables and handing out ten DAOs, whose
 * implementations Room generates from the annotated interfaces. Each DAO covers a slice of the
 * tables and shares this one connection.
 */
package com.beltenix.pads.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Every entity listed here becomes a table; adding, removing or changing one alters the schema and
 * needs VERSION raised, or Room rejects the stored database on open.
 */
@Database(
    entities = [
        CheckInEntity::class,
        TaskEntity::class,
        WeightEntity::class,
        GoalEntity::class,
        HabitEntity::class,
        HabitEntryEntity::class,
        ContactEntity::class,
        ReflectionEntity::class,
        ResourceEntity::class,
        AreaNoteEntity::class,
        SteadyingPlanEntity::class,
        AnchorEntity::class,
        WhatMattersEntity::class,
        WordsEntity::class,
        MoneyPictureEntity::class,
        SeasonReviewEntity::class,
        CatchUpEntity::class,
        SharingIdentityEntity::class,
        ShareEntity::class,
        ShareSummaryEntity::class,
        ContentPackEntity::class,
        PackGuideEntity::class,
    ],
    version = PadsDatabase.VERSION,
    exportSchema = true,
)
abstract class PadsDatabase : RoomDatabase() {
    abstract fun checkIns(): CheckInDao
    abstract fun tasks(): TaskDao
    abstract fun weights(): WeightDao
    abstract fun life(): LifeDao
    abstract fun contacts(): ContactDao
    abstract fun resources(): ResourceDao
    abstract fun tools(): ToolsDao
    abstract fun catchUps(): CatchUpDao
    abstract fun sharing(): SharingDao
    abstract fun packs(): PackDao

    /**
     * exportSchema writes a schema file for each VERSION, so older versions can be compared when
     * planning migrations.
     */
    companion object {
        const val NAME = "pads.db"
        const val VERSION = 4
    }
}
