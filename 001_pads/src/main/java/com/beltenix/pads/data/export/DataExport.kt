/*
 * Converts the whole PADS database to a versioned JSON document and back, and writes the check-ins
 * alone as CSV. On export, collect reads every table inside one database transaction. toJson then
 * wraps the rows in an envelope (format, version, time, app version) and maps each table through
 * its own writer into a named array. Import mirrors this: checkShape scans the raw text, parse
 * builds the JSONObject and checks the envelope, then passes each named array through a matching
 * read function into an ExportData. Writer and reader keys must agree, because a table key that
 * does not match is read as an empty table and a mismatched optional field silently takes its
 * default.
 */
package com.beltenix.pads.data.export

import com.beltenix.pads.AppInfo
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.data.db.AreaNoteEntity
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.CheckInEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.HabitEntryEntity
import com.beltenix.pads.data.db.MoneyPictureEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ReflectionEntity
import com.beltenix.pads.data.db.ResourceEntity
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.data.db.SteadyingPlanEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.data.db.WhatMattersEntity
import com.beltenix.pads.data.db.WordsEntity
import com.beltenix.pads.data.db.tx
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.Mood
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Moves the database's rows out to a PADS export file and reads such a file back in.
 *
 * **JSON** carries every table and can be read back through [parse].
 *
 * **CSV** carries only the check-ins (`localDay,mood,energy,tags,note`), for opening in a
 * spreadsheet. It is one-way: nothing here reads it back.
 *
 * Linked files are exported as records only (name, type, size); their bytes are never
 * read or written here, and each record is marked with [FILE_NOT_INCLUDED].
 */
object DataExport {

    /**
     * parse compares the envelope's format field to this exactly, and a missing format field is
     * rejected the same way as a wrong one.
     */
    const val FORMAT = "pads-export"
    /**
     * parse accepts only an exact match. A file with a higher number gets the update message and
     * any other number is unreadable, so raising this also makes files written under the current
     * number unreadable.
     */
    const val VERSION = 1

    /** `PADS export <day>.json`. */
    fun jsonFileName(day: LocalDate): String = "PADS export $day.json"

    /**
     * The day is formatted by LocalDate.toString, which gives the ISO-8601 year-month-day form,
     * the same as in jsonFileName.
     */
    fun csvFileName(day: LocalDate): String = "PADS check-ins $day.csv"

    /** MIME types of the two export formats. */
    const val JSON_MIME = "application/json"
    const val CSV_MIME = "text/csv"

    /** Largest import file accepted, 20 MiB. */
    const val MAX_IMPORT_BYTES = 20L * 1024 * 1024

    /**
     * Read the whole database into an [ExportData], in one transaction, so the export is a
     * consistent snapshot.
     *
     * The linked files' bytes are **not** read — see the class comment.
     */
    suspend fun collect(db: PadsDatabase): ExportData = db.tx {
        collectExportData(db)
    }

    /** The whole database as JSON export text, stamped with [now] and the app version. */
    suspend fun exportJson(db: PadsDatabase, now: Long = System.currentTimeMillis()): String =
        toJson(collect(db), now, AppInfo.versionName)

    /**
     * The check-ins as CSV. Unlike the JSON this is **one-way**: it leaves out every other
     * table, so it is not a backup.
     */
    suspend fun exportCsv(db: PadsDatabase): String = checkInsCsv(db.checkIns().all())

    // ------------------------------------------------------------------------------------
    // Writing
    // ------------------------------------------------------------------------------------

    /** Assemble the export document from already-collected rows. */
    fun toJson(data: ExportData, exportedAt: Long, appVersion: String): String {
        // The envelope fields come first. parse reads back only format and version, so exportedAt
        // (an ISO-8601 UTC instant from Instant.toString) and app are informational.
        val root = JSONObject()
        root.put("format", FORMAT)
        root.put("version", VERSION)
        root.put("exportedAt", Instant.ofEpochMilli(exportedAt).toString())
        root.put("app", appVersion)

        // Each key here has to match the key passed to rows in parse. If a key is renamed on one
        // side, the import sees that table as missing and restores it empty, with no error.
        root.put("checkins", data.checkIns.array(::checkIn))
        root.put("tasks", data.tasks.array(::task))
        root.put("weights", data.weights.array(::weight))
        root.put("goals", data.goals.array(::goal))
        root.put("habits", data.habits.array(::habit))
        root.put("habit_entries", data.habitEntries.array(::habitEntry))
        root.put("contacts", data.contacts.array(::contact))
        root.put("reflections", data.reflections.array(::reflection))
        root.put("resources", data.resources.array { resource(it) })
        root.put("area_notes", data.areaNotes.array(::areaNote))
        root.put("steadying_plans", data.steadyingPlans.array(::steadyingPlan))
        root.put("anchors", data.anchors.array(::anchor))
        root.put("what_matters", data.whatMatters.array(::whatMatters))
        root.put("words_to_keep", data.words.array(::words))
        root.put("money_pictures", data.money.array(::money))
        root.put("season_reviews", data.seasonReviews.array(::seasonReview))
        root.put("catch_ups", data.catchUps.array(::catchUp))

        // Indented by two spaces per level. The nesting is root object, table array and row
        // object, so three levels, well within the depth checkShape allows on import.
        return root.toString(2)
    }

    /**
     * Rows are mapped in list order, so they appear in the order the list was collected.
     */
    private fun <T> List<T>.array(map: (T) -> JSONObject): JSONArray =
        JSONArray().also { a -> forEach { a.put(map(it)) } }

    /** A null field is written as JSON null, never the string "null", and the key is kept. */
    private fun JSONObject.putOrNull(key: String, value: Any?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * energy goes through putOrNull, so an unset value stays as a JSON null key, and readCheckIn
     * turns it back into null with textOrNull.
     */
    private fun checkIn(e: CheckInEntity) = JSONObject()
        .put("localDay", e.localDay)
        .put("mood", e.mood)
        .putOrNull("energy", e.energy)
        .put("tags", e.tags)
        .put("note", e.note)
        .put("timezone", e.timezone)
        .put("updatedAt", e.updatedAt)

    /**
     * dueDay, threeDay and completedAt are written through putOrNull, and readTask maps JSON null
     * back to null for each. The other fields use plain put.
     */
    internal fun task(e: TaskEntity) = JSONObject()
        .put("id", e.id)
        .put("title", e.title)
        .put("details", e.details)
        .put("tag", e.tag)
        .put("state", e.state)
        .putOrNull("dueDay", e.dueDay)
        .putOrNull("threeDay", e.threeDay)
        .put("threeOrder", e.threeOrder)
        .put("createdAt", e.createdAt)
        .put("updatedAt", e.updatedAt)
        .putOrNull("completedAt", e.completedAt)

    /**
     * linkedTaskId is written as JSON null when unset, and readWeight reads it back with
     * longOrNull.
     */
    internal fun weight(e: WeightEntity) = JSONObject()
        .put("id", e.id)
        .put("title", e.title)
        .put("details", e.details)
        .put("impact", e.impact)
        .put("status", e.status)
        .put("nextStep", e.nextStep)
        .putOrNull("linkedTaskId", e.linkedTaskId)
        .put("createdAt", e.createdAt)
        .put("updatedAt", e.updatedAt)

    /**
     * targetDay is kept as JSON null when unset. horizon is always written, but readGoal treats it
     * as optional and defaults it to empty text.
     */
    internal fun goal(e: GoalEntity) = JSONObject()
        .put("id", e.id)
        .put("category", e.category)
        .put("title", e.title)
        .put("why", e.why)
        .putOrNull("targetDay", e.targetDay)
        .put("status", e.status)
        .put("horizon", e.horizon)
        .put("createdAt", e.createdAt)
        .put("updatedAt", e.updatedAt)

    /**
     * Every habit field goes through plain put. On import, weekdays, timesPerWeek and archived are
     * optional and default to 0, 1 and false.
     */
    internal fun habit(e: HabitEntity) = JSONObject()
        .put("id", e.id)
        .put("category", e.category)
        .put("name", e.name)
        .put("scheduleType", e.scheduleType)
        .put("weekdays", e.weekdays)
        .put("timesPerWeek", e.timesPerWeek)
        .put("createdDay", e.createdDay)
        .put("createdAt", e.createdAt)
        .put("archived", e.archived)
        .put("cue", e.cue)

    /**
     * Carries no id of its own. The entry points at its habit through habitId, which
     * readHabitEntry requires.
     */
    internal fun habitEntry(e: HabitEntryEntity) = JSONObject()
        .put("habitId", e.habitId)
        .put("localDay", e.localDay)
        .put("state", e.state)
        .put("timezone", e.timezone)
        .put("updatedAt", e.updatedAt)

    /**
     * Every field is written. On import, role falls back to Friend when blank, and preferred is
     * required.
     */
    internal fun contact(e: ContactEntity) = JSONObject()
        .put("id", e.id)
        .put("name", e.name)
        .put("role", e.role)
        .put("whatsapp", e.whatsapp)
        .put("signal", e.signal)
        .put("phone", e.phone)
        .put("preferred", e.preferred)
        .put("availability", e.availability)
        .put("knowsListed", e.knowsListed)
        .put("position", e.position)

    /**
     * On import, prompt may be missing, but category, text and createdAt are required.
     */
    internal fun reflection(e: ReflectionEntity) = JSONObject()
        .put("id", e.id)
        .put("category", e.category)
        .put("prompt", e.prompt)
        .put("text", e.text)
        .put("createdAt", e.createdAt)

    /** Metadata only — the bytes are not here; see the class comment. */
    internal fun resource(e: ResourceEntity) = JSONObject()
        .put("id", e.id)
        .put("kind", e.kind)
        .put("title", e.title)
        .put("category", e.category)
        .put("fileName", e.fileName)
        .put("mimeType", e.mimeType)
        .put("sizeBytes", e.sizeBytes)
        .put("createdAt", e.createdAt)
        .put("file", FILE_NOT_INCLUDED)

    /**
     * readAreaNote requires area, text and createdAt, and a missing id reads as 0.
     */
    private fun areaNote(e: AreaNoteEntity) = JSONObject()
        .put("id", e.id)
        .put("area", e.area)
        .put("text", e.text)
        .put("createdAt", e.createdAt)

    /**
     * Has no id field. area and updatedAt are the only fields readSteadyingPlan requires.
     */
    private fun steadyingPlan(e: SteadyingPlanEntity) = JSONObject()
        .put("area", e.area)
        .put("notice", e.notice)
        .put("action", e.action)
        .put("talkTo", e.talkTo)
        .put("updatedAt", e.updatedAt)

    /**
     * On import, position defaults to 0 when missing, while text and createdAt are required.
     */
    private fun anchor(e: AnchorEntity) = JSONObject()
        .put("id", e.id)
        .put("text", e.text)
        .put("position", e.position)
        .put("createdAt", e.createdAt)

    /**
     * readWhatMatters reads id as an Int that defaults to 1, unlike the optLong ids of the other
     * readers, which default to 0.
     */
    private fun whatMatters(e: WhatMattersEntity) = JSONObject()
        .put("id", e.id)
        .put("statement", e.statement)
        .put("valueWords", e.valueWords)
        .put("roles", e.roles)
        .put("updatedAt", e.updatedAt)

    /**
     * Written under the key words_to_keep, which is the key parse uses when calling readWords.
     */
    private fun words(e: WordsEntity) = JSONObject()
        .put("id", e.id)
        .put("text", e.text)
        .put("source", e.source)
        .put("area", e.area)
        .put("createdAt", e.createdAt)

    /**
     * Carries no id. monthKey is the only text field readMoney requires, and every amount and note
     * is optional text.
     */
    private fun money(e: MoneyPictureEntity) = JSONObject()
        .put("monthKey", e.monthKey)
        .put("comingIn", e.comingIn)
        .put("goingOut", e.goingOut)
        .put("owed", e.owed)
        .put("savingFor", e.savingFor)
        .put("nextStep", e.nextStep)
        .put("updatedAt", e.updatedAt)

    /**
     * label and createdAt are required on import, and every other text field falls back to empty
     * text.
     */
    internal fun seasonReview(e: SeasonReviewEntity) = JSONObject()
        .put("id", e.id)
        .put("label", e.label)
        .put("wentWell", e.wentWell)
        .put("learned", e.learned)
        .put("carryForward", e.carryForward)
        .put("setDown", e.setDown)
        .put("areaLines", e.areaLines)
        .put("createdAt", e.createdAt)

    /**
     * contactId and sharedAt are kept as JSON null when unset. contactName is written alongside
     * contactId and read back independently of it.
     */
    internal fun catchUp(e: CatchUpEntity) = JSONObject()
        .put("id", e.id)
        .putOrNull("contactId", e.contactId)
        .put("contactName", e.contactName)
        .put("goingWell", e.goingWell)
        .put("onMyMind", e.onMyMind)
        .put("talkAbout", e.talkAbout)
        .put("tryNext", e.tryNext)
        .put("goals", e.goals)
        .put("createdAt", e.createdAt)
        .putOrNull("sharedAt", e.sharedAt)

    // ------------------------------------------------------------------------------------
    // Reading
    // ------------------------------------------------------------------------------------

    /**
     * Shape check run before the text is handed to [JSONObject]. It rejects bracket nesting
     * deeper than [MAX_DEPTH] and any string longer than [MAX_FIELD_CHARS].
     *
     * Depth is tracked only outside strings, and a `\` inside a string consumes the next
     * character, so an escaped quote never ends a string early.
     */
    fun checkShape(json: String) {
        // depth counts opening minus closing brackets seen outside strings. run counts characters
        // since the last opening quote.
        var depth = 0
        var inString = false
        var escaped = false
        var run = 0
        for (ch in json) {
            if (inString) {
                // run counts every character after the opening quote, including backslashes and
                // the closing quote. With MAX_FIELD_CHARS at 20,000, a string of 19,999 raw
                // characters passes and one of 20,000 fails on its closing quote. An unterminated
                // string keeps counting to the end of the text.
                if (++run > MAX_FIELD_CHARS)
                    throw ImportProblem("Something in this file is far longer than PADS expects, so it won't open it.")
                when {
                    // The character after a backslash is skipped for quote detection, so a
                    // backslash-quote pair does not close the string. A double backslash followed
                    // by a quote does close it, since the second backslash is consumed by the
                    // first.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inString = false
                }
            } else {
                // Outside strings, only quotes and brackets matter. The scan does not check that
                // brackets match or that the text is JSON at all, and leaves that to JSONObject.
                when (ch) {
                    '"' -> { inString = true; run = 0 }
                    '[', '{' -> if (++depth > MAX_DEPTH)
                        // With MAX_DEPTH at 8, the ninth nested opening bracket throws, while a
                        // normal export reaches only 3.
                        throw ImportProblem("This file isn't laid out like a PADS export.")
                    ']', '}' -> depth--
                }
            }
        }
    }

    /**
     * Read the JSON document back into rows. Strict about the envelope (it has to be
     * `pads-export` v1) and lenient about optional fields; a row missing a required field
     * fails the whole import.
     */
    fun parse(json: String): ExportData {
        // Runs before JSONObject, so deep nesting or oversized strings are refused with their own
        // message before any parse tree is built.
        checkShape(json)
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // Malformed JSON, or text whose top level is not an object, becomes a single
            // user-facing ImportProblem.
            throw ImportProblem("This file isn't a PADS export.")
        }

        // optString returns empty text for a missing key, so a missing format is rejected exactly
        // like a wrong one.
        if (root.optString("format") != FORMAT) {
            throw ImportProblem("This file isn't a PADS export.")
        }
        // A missing or non-numeric version becomes -1, which fails the exact-match check below
        // rather than the newer-version check.
        val version = root.optInt("version", -1)
        // Checked before the exact match, so that only a higher number gets the update message.
        // For example, 2 lands here, while 0 or -1 fall through to the generic rejection.
        if (version > VERSION) {
            // The file is valid, just newer — the user needs to update, not re-export.
            throw ImportProblem(
                "This export was made by a newer version of PADS. Update PADS, then try again.",
            )
        }
        if (version != VERSION) {
            throw ImportProblem("This file isn't a PADS export PADS can read.")
        }

        // A valid envelope whose rows lack a required field or hold a value of the wrong
        // type lands here rather than in the version check above.
        return try {
            // Tables are read in the order listed, and the first failing row aborts the import.
            // Nothing partial is returned, so the caller gets either every table or an
            // ImportProblem.
            ExportData(
                checkIns = root.rows("checkins", ::readCheckIn),
                tasks = root.rows("tasks", ::readTask),
                weights = root.rows("weights", ::readWeight),
                goals = root.rows("goals", ::readGoal),
                habits = root.rows("habits", ::readHabit),
                habitEntries = root.rows("habit_entries", ::readHabitEntry),
                contacts = root.rows("contacts", ::readContact),
                reflections = root.rows("reflections", ::readReflection),
                resources = root.rows("resources", ::readResource),
                areaNotes = root.rows("area_notes", ::readAreaNote),
                steadyingPlans = root.rows("steadying_plans", ::readSteadyingPlan),
                anchors = root.rows("anchors", ::readAnchor),
                whatMatters = root.rows("what_matters", ::readWhatMatters),
                words = root.rows("words_to_keep", ::readWords),
                money = root.rows("money_pictures", ::readMoney),
                seasonReviews = root.rows("season_reviews", ::readSeasonReview),
                catchUps = root.rows("catch_ups", ::readCatchUp),
            )
        } catch (e: JSONException) {
            // getString, getLong and getJSONObject throw JSONException for a missing required
            // field or a value of the wrong type, and every such case surfaces as this one
            // message.
            throw ImportProblem("This export is incomplete or damaged.")
        }
    }

    /**
     * optJSONArray returns null when the key is absent or holds something other than an array, so
     * both cases read as an empty table.
     */
    private fun <T> JSONObject.rows(key: String, read: (JSONObject) -> T): List<T> {
        // A missing table is read as an empty one.
        val a = optJSONArray(key) ?: return emptyList()
        // getJSONObject throws if an element is not an object, such as a bare number in the array,
        // and parse turns that into the damaged-export message.
        return (0 until a.length()).map { read(a.getJSONObject(it)) }
    }

    /** Missing or JSON-null both mean "not set". */
    private fun JSONObject.text(key: String): String =
        if (!has(key) || isNull(key)) "" else getString(key)

    /**
     * Used for the fields the writers send through putOrNull, so a JSON null comes back as a
     * Kotlin null.
     */
    private fun JSONObject.textOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else getString(key)

    /**
     * The Long counterpart of textOrNull, used for completedAt, linkedTaskId, contactId and
     * sharedAt.
     */
    private fun JSONObject.longOrNull(key: String): Long? =
        if (!has(key) || isNull(key)) null else getLong(key)

    /**
     * localDay, mood and updatedAt are required, so a check-in missing any of them fails the whole
     * import.
     */
    private fun readCheckIn(o: JSONObject) = CheckInEntity(
        localDay = o.getString("localDay"),
        mood = o.getString("mood"),
        energy = o.textOrNull("energy"),
        tags = o.text("tags"),
        note = o.text("note"),
        timezone = o.text("timezone"),
        updatedAt = o.getLong("updatedAt"),
    )

    /**
     * A missing id reads as 0 through optLong, and threeOrder defaults to 0. title, state,
     * createdAt and updatedAt are required.
     */
    private fun readTask(o: JSONObject) = TaskEntity(
        id = o.optLong("id"),
        title = o.getString("title"),
        details = o.text("details"),
        tag = o.text("tag"),
        state = o.getString("state"),
        dueDay = o.textOrNull("dueDay"),
        threeDay = o.textOrNull("threeDay"),
        threeOrder = o.optInt("threeOrder"),
        createdAt = o.getLong("createdAt"),
        updatedAt = o.getLong("updatedAt"),
        completedAt = o.longOrNull("completedAt"),
    )

    /**
     * impact defaults to 2 when missing. title, status, createdAt and updatedAt are required.
     */
    private fun readWeight(o: JSONObject) = WeightEntity(
        id = o.optLong("id"),
        title = o.getString("title"),
        details = o.text("details"),
        impact = o.optInt("impact", 2),
        status = o.getString("status"),
        nextStep = o.text("nextStep"),
        linkedTaskId = o.longOrNull("linkedTaskId"),
        createdAt = o.getLong("createdAt"),
        updatedAt = o.getLong("updatedAt"),
    )

    /**
     * category, title, status, createdAt and updatedAt are required, while why and horizon default
     * to empty text.
     */
    private fun readGoal(o: JSONObject) = GoalEntity(
        id = o.optLong("id"),
        category = o.getString("category"),
        title = o.getString("title"),
        why = o.text("why"),
        targetDay = o.textOrNull("targetDay"),
        status = o.getString("status"),
        createdAt = o.getLong("createdAt"),
        updatedAt = o.getLong("updatedAt"),
        horizon = o.text("horizon"),
    )

    /**
     * category, name, scheduleType, createdDay and createdAt are required, and cue defaults to
     * empty text.
     */
    private fun readHabit(o: JSONObject) = HabitEntity(
        id = o.optLong("id"),
        category = o.getString("category"),
        name = o.getString("name"),
        scheduleType = o.getString("scheduleType"),
        weekdays = o.optInt("weekdays"),
        timesPerWeek = o.optInt("timesPerWeek", 1),
        createdDay = o.getString("createdDay"),
        createdAt = o.getLong("createdAt"),
        archived = o.optBoolean("archived"),
        cue = o.text("cue"),
    )

    /**
     * Every field except timezone is required. habitId is read with getLong rather than optLong,
     * so an entry without it fails instead of pointing at 0.
     */
    private fun readHabitEntry(o: JSONObject) = HabitEntryEntity(
        habitId = o.getLong("habitId"),
        localDay = o.getString("localDay"),
        state = o.getString("state"),
        timezone = o.text("timezone"),
        updatedAt = o.getLong("updatedAt"),
    )

    /**
     * ifBlank also catches a role made only of spaces, so both missing and blank roles become
     * Friend. preferred is required and has no default.
     */
    private fun readContact(o: JSONObject) = ContactEntity(
        id = o.optLong("id"),
        name = o.getString("name"),
        role = o.text("role").ifBlank { "Friend" },
        whatsapp = o.text("whatsapp"),
        signal = o.text("signal"),
        phone = o.text("phone"),
        preferred = o.getString("preferred"),
        availability = o.text("availability"),
        knowsListed = o.optBoolean("knowsListed"),
        position = o.optInt("position"),
    )

    private fun readReflection(o: JSONObject) = ReflectionEntity(
        id = o.optLong("id"),
        category = o.getString("category"),
        prompt = o.text("prompt"),
        text = o.getString("text"),
        createdAt = o.getLong("createdAt"),
    )

    /**
     * The file marker written by resource is never read back. sizeBytes defaults to 0, and kind,
     * title and createdAt are required.
     */
    private fun readResource(o: JSONObject) = ResourceEntity(
        id = o.optLong("id"),
        kind = o.getString("kind"),
        title = o.getString("title"),
        category = o.text("category"),
        fileName = o.text("fileName"),
        mimeType = o.text("mimeType"),
        sizeBytes = o.optLong("sizeBytes"),
        createdAt = o.getLong("createdAt"),
    )

    private fun readAreaNote(o: JSONObject) = AreaNoteEntity(
        id = o.optLong("id"),
        area = o.getString("area"),
        text = o.getString("text"),
        createdAt = o.getLong("createdAt"),
    )

    private fun readSteadyingPlan(o: JSONObject) = SteadyingPlanEntity(
        area = o.getString("area"),
        notice = o.text("notice"),
        action = o.text("action"),
        talkTo = o.text("talkTo"),
        updatedAt = o.getLong("updatedAt"),
    )

    /**
     * text and createdAt are required, and position defaults to 0.
     */
    private fun readAnchor(o: JSONObject) = AnchorEntity(
        id = o.optLong("id"),
        text = o.getString("text"),
        position = o.optInt("position"),
        createdAt = o.getLong("createdAt"),
    )

    private fun readWhatMatters(o: JSONObject) = WhatMattersEntity(
        id = o.optInt("id", 1),
        statement = o.text("statement"),
        valueWords = o.text("valueWords"),
        roles = o.text("roles"),
        updatedAt = o.getLong("updatedAt"),
    )

    /**
     * Only text and createdAt are required, and source and area default to empty text.
     */
    private fun readWords(o: JSONObject) = WordsEntity(
        id = o.optLong("id"),
        text = o.getString("text"),
        source = o.text("source"),
        area = o.text("area"),
        createdAt = o.getLong("createdAt"),
    )

    private fun readMoney(o: JSONObject) = MoneyPictureEntity(
        monthKey = o.getString("monthKey"),
        comingIn = o.text("comingIn"),
        goingOut = o.text("goingOut"),
        owed = o.text("owed"),
        savingFor = o.text("savingFor"),
        nextStep = o.text("nextStep"),
        updatedAt = o.getLong("updatedAt"),
    )

    private fun readSeasonReview(o: JSONObject) = SeasonReviewEntity(
        id = o.optLong("id"),
        label = o.getString("label"),
        wentWell = o.text("wentWell"),
        learned = o.text("learned"),
        carryForward = o.text("carryForward"),
        setDown = o.text("setDown"),
        areaLines = o.text("areaLines"),
        createdAt = o.getLong("createdAt"),
    )

    /**
     * contactId and sharedAt come back as null when missing or JSON null. createdAt is the only
     * required field.
     */
    private fun readCatchUp(o: JSONObject) = CatchUpEntity(
        id = o.optLong("id"),
        contactId = o.longOrNull("contactId"),
        contactName = o.text("contactName"),
        goingWell = o.text("goingWell"),
        onMyMind = o.text("onMyMind"),
        talkAbout = o.text("talkAbout"),
        tryNext = o.text("tryNext"),
        goals = o.text("goals"),
        createdAt = o.getLong("createdAt"),
        sharedAt = o.longOrNull("sharedAt"),
    )

    // ------------------------------------------------------------------------------------
    // CSV
    // ------------------------------------------------------------------------------------

    /** The header row of the check-ins CSV. */
    const val CSV_HEADER = "localDay,mood,energy,tags,note"

    /** Longest string [checkShape] lets through. */
    const val MAX_FIELD_CHARS = 20_000

    /** Deepest bracket nesting [checkShape] allows; the export format itself is shallower. */
    private const val MAX_DEPTH = 8

    /** Written in place of a linked file's bytes, which the export never carries. */
    const val FILE_NOT_INCLUDED = "file not included"

    /**
     * RFC 4180 field escaping: quote a field that contains a comma, a quote, or a line
     * break; inside quotes, double every quote.
     */
    fun csvField(value: String): String {
        // Both line-feed and carriage-return characters trigger quoting, so a multi-line note
        // stays inside a single CSV field.
        val needsQuoting = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // Embedded quotes are doubled inside the added outer quotes. For example, He said "hi", ok
        // becomes "He said ""hi"", ok".
        return if (!needsQuoting) value
        else '"' + value.replace("\"", "\"\"") + '"'
    }

    /** Oldest day first. */
    fun checkInsCsv(checkIns: List<CheckInEntity>): String =
        buildString {
            // The header and every row end with CRLF, the RFC 4180 record separator.
            append(CSV_HEADER).append("\r\n")
            // Sorts by the localDay string itself rather than a parsed date, so rows are
            // oldest-first only as far as the stored strings sort that way.
            checkIns.sortedBy { it.localDay }.forEach { row ->
                fun joinRow(fields: List<String>): String =
                    fields.joinToString(",") { csvField(it) }

                // A stored mood or energy code with no known label is written as-is.
                val tags = row.tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
                // Fields are written in header order. Tags are normalised first, so a stored value
                // of a, ,b becomes a, b, which contains a comma and is therefore quoted by
                // csvField. A null energy becomes an empty field.
                append(
                    joinRow(
                        listOf(
                            row.localDay,
                            Mood.from(row.mood)?.label ?: row.mood,
                            Energy.from(row.energy)?.label ?: row.energy.orEmpty(),
                            tags,
                            row.note,
                        ),
                    ),
                ).append("\r\n")
            }
        }
}
