package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.PadsDatabase

/** Loads the rows of each DAO, one after another, into an [ExportData]. */
suspend fun collectExportData(db: PadsDatabase): ExportData = ExportData(
    checkIns = db.checkIns().all(),
    tasks = db.tasks().all(),
    weights = db.weights().all(),
    goals = db.life().allGoals(),
    habits = db.life().allHabits(),
    habitEntries = db.life().allEntries(),
    contacts = db.contacts().all(),
    reflections = db.life().allReflections(),
    resources = db.resources().all(),
    areaNotes = db.life().allNotes(),
    steadyingPlans = db.life().allPlans(),
    anchors = db.tools().allAnchors(),
    whatMatters = db.tools().allWhatMatters(),
    words = db.tools().allWords(),
    money = db.tools().allMoney(),
    seasonReviews = db.tools().allReviews(),
    catchUps = db.catchUps().all(),
)
