package com.beltenix.pads.data

import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.MoneyPictureEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.data.db.WhatMattersEntity
import com.beltenix.pads.data.db.WordsEntity
import com.beltenix.pads.data.db.tx
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.SeasonReview
import kotlinx.coroutines.flow.Flow

/** Reads and writes the tool tables (anchors, what matters, words, money, season reviews). */
class ToolsRepository(private val db: PadsDatabase) {

    // ---- read ----
    val anchors: Flow<List<AnchorEntity>> = db.tools().observeAnchors()
    val whatMatters: Flow<WhatMattersEntity?> = db.tools().observeWhatMatters()
    val words: Flow<List<WordsEntity>> = db.tools().observeWords()
    val money: Flow<List<MoneyPictureEntity>> = db.tools().observeMoney()
    val reviews: Flow<List<SeasonReviewEntity>> = db.tools().observeReviews()

    // ---- anchors ----

    /** Adds an anchor; returns false when the four-anchor cap is full or the text is blank. */
    suspend fun addAnchor(text: String): Boolean = db.tx {
        val dao = db.tools()
        val count = dao.countAnchors()
        // The count and the insert share one transaction, so two adds racing for the last slot
        // cannot both pass the cap. The new anchor takes position = count, so with 2 anchors
        // stored it gets position 2; positions run 0 to 3.
        if (text.isBlank() || count >= 4) return@tx false
        dao.insertAnchor(AnchorEntity(text = text.trim(), position = count, createdAt = now()))
        true
    }

    suspend fun updateAnchor(anchor: AnchorEntity, text: String) {
        // Blank text leaves the anchor unchanged rather than clearing it.
        if (text.isBlank()) return
        db.tools().updateAnchor(anchor.copy(text = text.trim()))
    }

    suspend fun deleteAnchor(anchor: AnchorEntity) {
        db.tools().deleteAnchor(anchor)
    }

    // ---- what matters ----

    suspend fun saveWhatMatters(statement: String, values: List<String>, roles: List<String>) {
        // Only the first four values are kept; roles have no cap.
        db.tools().upsertWhatMatters(
            WhatMattersEntity(
                statement = statement.trim(),
                valueWords = CatchUp.joinLines(values.take(4)),
                roles = CatchUp.joinLines(roles),
                updatedAt = now(),
            ),
        )
    }

    // ---- words ----

    /** Adds or corrects a words note. Passing [existing] counts it as a correction and keeps its date. */
    suspend fun saveWords(existing: WordsEntity?, text: String, source: String, area: LifeArea?) {
        if (text.isBlank()) return
        if (existing == null) {
            db.tools().insertWords(
                WordsEntity(text = text.trim(), source = source.trim(), area = area?.name.orEmpty(), createdAt = now()),
            )
        } else {
            // createdAt is left out of the copy, so a correction keeps the original date.
            db.tools().updateWords(existing.copy(text = text.trim(), source = source.trim(), area = area?.name.orEmpty()))
        }
    }

    suspend fun deleteWords(words: WordsEntity) {
        db.tools().deleteWords(words)
    }

    // ---- money ----

    /** Saves or corrects one month's money picture; an all-blank entry clears the month. */
    suspend fun saveMoney(
        monthKey: String,
        comingIn: String,
        goingOut: String,
        owed: String,
        savingFor: String,
        nextStep: String,
    ) {
        // Whitespace-only fields count as blank, so an entry with nothing real in it deletes the
        // month's row instead of storing an empty one.
        if (listOf(comingIn, goingOut, owed, savingFor, nextStep).all { it.isBlank() }) {
            db.tools().deleteMoneyByKey(monthKey)
            return
        }
        db.tools().upsertMoney(
            MoneyPictureEntity(
                monthKey = monthKey,
                comingIn = comingIn.trim(),
                goingOut = goingOut.trim(),
                owed = owed.trim(),
                savingFor = savingFor.trim(),
                nextStep = nextStep.trim(),
                updatedAt = now(),
            ),
        )
    }

    suspend fun deleteMoney(entry: MoneyPictureEntity) {
        db.tools().deleteMoney(entry)
    }

    // ---- season reviews ----

    suspend fun getReview(id: Long): SeasonReviewEntity? = db.tools().getReview(id)

    /** Saves or corrects a season review; returns its id. */
    suspend fun saveReview(
        existing: SeasonReviewEntity?,
        label: String,
        wentWell: String,
        learned: String,
        carryForward: String,
        setDown: String,
        areaLines: Map<LifeArea, String>,
    ): Long {
        val areas = SeasonReview.encodeAreas(areaLines)
        // Only a new review takes the label, untrimmed, and the review date.
        return if (existing == null) {
            db.tools().insertReview(
                SeasonReviewEntity(
                    label = label,
                    wentWell = wentWell.trim(),
                    learned = learned.trim(),
                    carryForward = carryForward.trim(),
                    setDown = setDown.trim(),
                    areaLines = areas,
                    createdAt = now(),
                ),
            )
        } else {
            db.tools().updateReview(
                existing.copy(
                    wentWell = wentWell.trim(),
                    learned = learned.trim(),
                    carryForward = carryForward.trim(),
                    setDown = setDown.trim(),
                    areaLines = areas,
                ),
            )
            // The update call yields no id, so the existing row's id is returned; createdAt and
            // label stay as first saved.
            existing.id
        }
    }

    suspend fun deleteReview(review: SeasonReviewEntity) {
        db.tools().deleteReview(review)
    }
}
