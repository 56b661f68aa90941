package com.beltenix.pads.data.export

import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.tx

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Imports exported data back in: merges a PADS export into the database and
 * adds tasks from plain-text lists.
 */
object DataImport {

    /**
     * Reads an import stream as UTF-8 with a hard byte ceiling, throwing
     * [ImportProblem] with [tooBig] once [max] is exceeded. The limit is
     * enforced while copying. The stream is closed afterwards.
     */
    fun readCapped(input: InputStream, max: Long, tooBig: String): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0L
        var n: Int
        input.use { s ->
            while (s.read(buf).also { n = it } >= 0) {
                // Counted before writing, so a chunk that crosses the limit is never buffered.
                total += n
                // Thrown inside use, so the stream is still closed.
                if (total > max) throw ImportProblem(tooBig)
                out.write(buf, 0, n)
            }
        }
        // Decoded only once the whole file is read, so a multi-byte character split across two 16
        // KB reads stays intact.
        return out.toString(Charsets.UTF_8.name())
    }

    /** Reads a PADS JSON export from the stream, capped at 20 MB. */
    fun readExport(input: InputStream): ExportData =
        DataExport.parse(readCapped(input, DataExport.MAX_IMPORT_BYTES,
            "This file is larger than 20 MB, so PADS won't open it."))

    /**
     * Merges [data] into [db] in one transaction. [includeContacts] folds
     * contacts in; it is off by default.
     */
    suspend fun merge(db: PadsDatabase, data: ExportData, includeContacts: Boolean = false): ImportSummary =
        db.tx { MergeTransaction(data, db, includeContacts).run() }

    /**
     * Adds one open INBOX task per title, in one transaction. Titles matching
     * an open task are skipped; completed tasks don't count.
     */
    suspend fun addTasks(db: PadsDatabase, titles: List<String>, now: Long = System.currentTimeMillis()): ImportSummary =
        db.tx {
            var added = 0
            var skipped = 0
            for (title in titles) {
                if (db.tasks().findOpenByTitle(title) != null) {
                    skipped++
                    continue
                }
                // Every task added in one call shares the same createdAt and updatedAt.
                db.tasks().insert(TaskEntity(title = title, state = "INBOX", createdAt = now, updatedAt = now))
                added++
            }
            ImportSummary(added = mapOf("tasks" to added),
                skipped = mapOf("tasks" to skipped))
        }

    /**
     * Counted in UTF-16 chars, as take() counts them.
     */
    private const val TASK_TITLE_MAX = 120

    /** Leading markers a task is not meant to keep: `-`/`*`/`•`/`+`, `[ ]`, `1.`, `(1)`. */
    private val LIST_MARKER =
        Regex("""^(?:[-*•+]\s+|\[\s?\]\s*|\d{1,3}[.)]\s+|\(\d{1,3}\)\s+)""")

    /** Completed items are left out — `[x]`/`[X]` with or without a list marker. */
    private val DONE_MARKER =
        Regex("""^(?:[-*•+]\s+)?\[[xX]\]""")

    /** Most titles taken from one task list; the rest are reported as omitted. */
    const val MAX_TASK_LINES = 200

    /** Byte ceiling for a task list file. */
    const val MAX_TASK_LIST_BYTES = 1 * 1024 * 1024L

    /**
     * Parses a text file into task titles, one per line. Leading list markers
     * and checkboxes are stripped, completed items are left out, whitespace
     * runs collapse to one space, titles are capped at [TASK_TITLE_MAX]
     * characters and case-insensitive duplicates are dropped. At most
     * [MAX_TASK_LINES] titles are kept; how many were cut is reported.
     */
    fun parseTaskList(text: String): TaskListParse {
        val seen = LinkedHashSet<String>()      // insertion-ordered: the list keeps its order
        val titles = ArrayList<String>()
        // A byte order mark is only stripped at the very start of the text.
        for (raw in text.removePrefix("\uFEFF").lineSequence()) {
            var line = raw.trim()
            // Checked before markers are stripped, so "- [x] Buy milk" is skipped.
            if (line.contains(DONE_MARKER)) continue        // completed, not a title

            // Repeats so stacked markers all go, e.g. "- [ ] 1. Buy milk" becomes "Buy milk".
            while (true) {
                val m = LIST_MARKER.find(line) ?: break
                line = line.substring(m.range.last + 1).trim()
            }
            // Collapse whitespace runs before capping the length.
            val title = line.replace(Regex("\\s+"), " ").take(TASK_TITLE_MAX).trim()
            // The first spelling wins; "Buy Milk" after "buy milk" is dropped.
            if (title.isNotEmpty() && seen.add(title.lowercase())) titles += title
        }
        // Example: 250 unique titles keep the first 200 and report 50 omitted; under 200 reports
        // 0.
        return TaskListParse(titles.take(MAX_TASK_LINES), (titles.size - MAX_TASK_LINES).coerceAtLeast(0))
    }

    /**
     * One merge of [data] into [db], run inside [merge]'s transaction. A row already here (by its
     * key: text and createdAt, a contact's name and numbers, or the table's own natural key) is
     * skipped; a new row goes in under a fresh id, and rows that point at it are remapped.
     * Resources are left out, since an export holds no file bytes.
     */
    private class MergeTransaction(
        private val data: ExportData,
        private val db: PadsDatabase,
        private val includeContacts: Boolean,
    ) {
        private val added = LinkedHashMap<String, Int>()
        private val skipped = LinkedHashMap<String, Int>()

        suspend fun run(): ImportSummary {
            for (c in data.checkIns) count("check-ins", db.checkIns().insertIfAbsent(c) != -1L)
            val taskIds = rows("tasks", data.tasks, db.tasks().all(),
                { it.id }, { key(it.title, it.createdAt) }) {
                db.tasks().insert(it.copy(id = 0))
            }
            rows("things on your mind", data.weights, db.weights().all(),
                { it.id }, { key(it.title, it.createdAt) }) {
                db.weights().insert(it.copy(id = 0, linkedTaskId = it.linkedTaskId?.let(taskIds::get)))
            }
            rows("goals", data.goals, db.life().allGoals(),
                { it.id }, { key(it.title, it.createdAt) }) {
                db.life().insertGoal(it.copy(id = 0))
            }
            val habitIds = rows("habits", data.habits, db.life().allHabits(),
                { it.id }, { key(it.name, it.createdAt) }) {
                db.life().insertHabit(it.copy(id = 0))
            }
            for (e in data.habitEntries) {
                // An entry whose habit isn't in the file has nothing here to belong to.
                val habitId = habitIds[e.habitId] ?: continue
                count("habit days", db.life().insertEntryIfAbsent(e.copy(habitId = habitId)) != -1L)
            }
            val contactIds = contacts()
            rows("reflections", data.reflections, db.life().allReflections(),
                { it.id }, { key(it.text, it.createdAt) }) {
                db.life().insertReflection(it.copy(id = 0))
            }
            rows("notes", data.areaNotes, db.life().allNotes(),
                { it.id }, { key(it.text, it.createdAt) }) {
                db.life().insertNote(it.copy(id = 0))
            }
            for (p in data.steadyingPlans) {
                count("steadying plans", db.life().insertPlanIfAbsent(p) != -1L)
            }
            rows("anchors", data.anchors, db.tools().allAnchors(),
                { it.id }, { key(it.text, it.createdAt) }) {
                db.tools().insertAnchor(it.copy(id = 0))
            }
            for (w in data.whatMatters) {
                count("what matters", db.tools().insertWhatMattersIfAbsent(w) != -1L)
            }
            rows("words to keep", data.words, db.tools().allWords(),
                { it.id }, { key(it.text, it.createdAt) }) {
                db.tools().insertWords(it.copy(id = 0))
            }
            for (m in data.money) count("money pictures", db.tools().insertMoneyIfAbsent(m) != -1L)
            rows("season reviews", data.seasonReviews, db.tools().allReviews(),
                { it.id }, { key(it.label, it.createdAt) }) {
                db.tools().insertReview(it.copy(id = 0))
            }
            rows("catch-ups", data.catchUps, db.catchUps().all(),
                { it.id }, { key(it.contactName, it.createdAt) }) {
                db.catchUps().insert(it.copy(id = 0, contactId = it.contactId?.let(contactIds::get)))
            }
            val notes = if (data.resources.isEmpty()) emptyList()
            else listOf("Toolbox files aren't part of an export, so they weren't added.")
            return ImportSummary(added, skipped, notes)
        }

        /**
         * Adds the [rows] whose key isn't among [here] (or earlier in the file) through [insert],
         * and returns each row's old id mapped to its id here.
         */
        private suspend fun <T> rows(
            label: String,
            rows: List<T>,
            here: List<T>,
            idOf: (T) -> Long,
            keyOf: (T) -> String,
            insert: suspend (T) -> Long,
        ): Map<Long, Long> {
            val known = here.associate { keyOf(it) to idOf(it) }.toMutableMap()
            val ids = HashMap<Long, Long>()
            for (row in rows) {
                val key = keyOf(row)
                val existing = known[key]
                ids[idOf(row)] = existing ?: insert(row).also { known[key] = it }
                count(label, existing == null)
            }
            return ids
        }

        /**
         * Maps the file's contacts to the ones already here; new ones are added only when the
         * person asked for contacts.
         */
        private suspend fun contacts(): Map<Long, Long> {
            val keyOf = { c: ContactEntity -> contactKey(c.name, c.phone, c.whatsapp, c.signal) }
            val known = db.contacts().all().associate { keyOf(it) to it.id }.toMutableMap()
            val ids = HashMap<Long, Long>()
            for (c in data.contacts) {
                val key = keyOf(c)
                val existing = known[key]
                if (existing == null && !includeContacts) continue
                ids[c.id] = existing ?: db.contacts().insert(c.copy(id = 0)).also { known[key] = it }
                if (includeContacts) count("contacts", existing == null)
            }
            return ids
        }

        private fun count(label: String, isNew: Boolean) {
            val counts = if (isNew) added else skipped
            counts[label] = (counts[label] ?: 0) + 1
        }
    }

    /** The `<text>\0<createdAt>` join id used to recognize a row. */
    private fun key(text: String, createdAt: Long) = "${text.trim()}\u0000$createdAt"

    /** Case- and whitespace-insensitive key over a contact's identifying fields. */
    private fun contactKey(vararg parts: String) =
        parts.joinToString("\u0000") { it.trim().lowercase() }
}
