package com.beltenix.pads.data.export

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
        DataExport.parse(readCapped(input, 20L * 1024 * 1024,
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
                db.tasks().insert(TaskEntity(title = title, status = "INBOX", createdAt = now, updatedAt = now))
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

    /** The `<text>\0<createdAt>` join id used to recognize a row. */
    private fun key(text: String, createdAt: Long) = "${text.trim()}\u0000$createdAt"

    /** Case- and whitespace-insensitive key over a contact's identifying fields. */
    private fun contactKey(vararg parts: String) =
        parts.joinToString("\u0000") { it.trim().lowercase() }
}
