package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.AreaNoteEntity
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.HabitEntryEntity
import com.beltenix.pads.data.db.MoneyPictureEntity
import com.beltenix.pads.data.db.ReflectionEntity
import com.beltenix.pads.data.db.ResourceEntity
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.data.db.SteadyingPlanEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.data.db.WhatMattersEntity
import com.beltenix.pads.data.db.WordsEntity

/**
 * The full Pads backup format, one entity list per table. Every list
 * defaults to `emptyList()`, so a backup that lacks a table still
 * yields an empty list for it.
 */
data class ExportData(
    val checkIns: List<CheckInEntity> = emptyList(),
    val tasks: List<TaskEntity> = emptyList(),
    val weights: List<WeightEntity> = emptyList(),
    val goals: List<GoalEntity> = emptyList(),
    val habits: List<HabitEntity> = emptyList(),
    val habitEntries: List<HabitEntryEntity> = emptyList(),
    val contacts: List<ContactEntity> = emptyList(),
    val reflections: List<ReflectionEntity> = emptyList(),
    val resources: List<ResourceEntity> = emptyList(),
    val areaNotes: List<AreaNoteEntity> = emptyList(),
    val steadyingPlans: List<SteadyingPlanEntity> = emptyList(),
    val anchors: List<AnchorEntity> = emptyList(),
    val whatMatters: List<WhatMattersEntity> = emptyList(),
    val words: List<WordsEntity> = emptyList(),
    val money: List<MoneyPictureEntity> = emptyList(),
    val seasonReviews: List<SeasonReviewEntity> = emptyList(),
    val catchUps: List<CatchUpEntity> = emptyList(),
)
