/*
 * Turns the text of a content pack into either a ContentPack or a list of readable problems. parse
 * refuses the file outright on unreadable JSON, a wrong format marker or a version other than
 * VERSION. After that, every field is checked, and each fault is collected through add and the
 * local text helper rather than stopping at the first. The pack is built only when no problem was
 * recorded, so a caller sees every complaint at once and never gets a partial pack.
 */
package com.beltenix.pads.domain

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The sharing format. A content pack is a small JSON document holding a handful of guides.
 * A pack that isn't exactly right is refused whole rather than imported halfway.
 */
object ContentPacks {
    const val FORMAT = "pads-pack"
    const val VERSION = 1
    const val AUDIENCE_TOOLBOX = "toolbox"
    const val AUDIENCE_MENTORS = "mentors"
    const val EXTENSION = "padspack"

    const val MAX_BYTES = 1_048_576L

    const val MAX_GUIDES = 100
    const val MAX_TITLE = 80
    const val MAX_SUMMARY = 600
    const val MAX_PARAGRAPH = 1_200
    const val MAX_PARAGRAPHS = 12

    const val MAX_MINUTES = 10

    private const val MAX_PACK_TEXT = 80

    private const val MAX_DESCRIPTION = 600
    private const val MAX_CATEGORY = 60
    private const val MAX_FURTHER = 300

    /** Lower-case words joined by hyphens. */
    private val ID = Regex("""^[a-z0-9]+(?:-[a-z0-9]+)*$""")

    /** Tags and HTML entities, which packs may not contain. */
    private val HTML = Regex("""<\s*/?\s*[a-zA-Z!][^>]*>|&[a-zA-Z]+;|&#\d+;""")

    /** At most this many problems are listed; the rest are counted. */
    private const val MAX_PROBLEMS = 8

    /**
     * The three early returns give a single message, because without a readable header nothing
     * further can be checked.
     */
    fun parse(text: String): PackParseResult {
        val root = try {
            JSONObject(text.removePrefix("\uFEFF")) // Some editors prepend the BOM; it isn't JSON.
        } catch (e: JSONException) {
            return PackParseResult.Problems(listOf("This file isn't a PADS content pack. It should be a .$EXTENSION file."))
        }

        // optString gives an empty string for an absent key, so a missing marker fails the same
        // way as a wrong one.
        if (root.optString("format") != FORMAT)
            return PackParseResult.Problems(listOf("This file isn't a PADS content pack. It should be a .$EXTENSION file."))

        // A missing version reads as -1 and gets the older-version message. For example, version 2
        // asks the person to update PADS.
        val version = root.optInt("version", -1)
        if (version != VERSION) {
            return PackParseResult.Problems(
                listOf(
                    if (version > VERSION) "This pack was made for a newer version of PADS. Update PADS, then try again."
                    else "PADS can't read this version of content pack."
                )
            )
        }

        val problems = mutableListOf<String>()
        fun add(s: String) {
            problems.add(s)
        }

        // Absent or JSON null counts as empty. A non-string value records one problem and returns
        // empty, skipping the other checks. At most one of missing, too long or HTML is reported
        // per field, in that order. Trimmed text is returned even when flawed, because it is only
        // used if problems stays empty.
        fun text(
            source: JSONObject,
            key: String,
            label: String,
            max: Int,
            required: Boolean,
        ): String {
            val raw = source.opt(key)
            val text = when (raw) {
                null, JSONObject.NULL -> ""
                !is String -> {
                    add("$label should be text.")
                    return ""
                }

                else -> raw.trim()
            }
            when {
                text.isEmpty() && required -> add("$label is missing.")
                text.length > max -> add("$label is longer than $max characters.")
                HTML.containsMatchIn(text) -> add("$label has HTML in it. Packs are plain text only.")
            }
            return text
        }

        val id = text(root, "id", "The pack's id", MAX_PACK_TEXT, required = true)
        // The pattern is checked only for a non-empty id, so a blank id reports just "missing".
        if (id.isNotEmpty() && !ID.matches(id))
            add("The pack's id should be lower-case words joined by hyphens, like \"settling-in\".")
        val title = text(root, "title", "The pack's title", MAX_PACK_TEXT, required = true)
        val author = text(root, "author", "The author", MAX_PACK_TEXT, required = true)
        val description = text(root, "description", "The description", MAX_DESCRIPTION, required = false)

        // optString converts a non-string audience instead of flagging its type. Anything not
        // exactly one of the two constants fails.
        val audience = root.optString("audience", "")
        if (audience != AUDIENCE_TOOLBOX && audience != AUDIENCE_MENTORS)
            add("Audience should be \"$AUDIENCE_TOOLBOX\" or \"$AUDIENCE_MENTORS\".")

        val guidesJson = root.optJSONArray("guides")
        val guides = mutableListOf<PackGuide>()
        when {
            // optJSONArray returns null for an absent key or a non-array value, so both get the
            // same message as an empty list. Over MAX_GUIDES, no guide is inspected.
            guidesJson == null || guidesJson.length() == 0 -> add("The pack has no guides.")
            guidesJson.length() > MAX_GUIDES -> add("The pack has ${guidesJson.length()} guides. The most is $MAX_GUIDES.")
            else -> for (i in 0 until guidesJson.length()) {
                val n = i + 1
                val g = guidesJson.optJSONObject(i)
                if (g == null) {
                    add("Guide $n isn't set out correctly.")
                    continue
                }

                val gTitle = text(g, "title", "Guide $n's title", MAX_TITLE, required = true)
                // Later messages name the guide by its title, falling back to "Guide 3" when the
                // title is blank or not text.
                val where = if (gTitle.isNotEmpty()) "\"$gTitle\"" else "Guide $n"
                val category = text(g, "category", "$where's category", MAX_CATEGORY, required = true)
                val minutesNumber = g.opt("minutes") as? Number
                // Only whole numbers pass. 5 and 5.0 are kept, but 2.5 fails because toInt gives 2
                // and 2.0 != 2.5. A string "5" isn't a Number, so it fails too.
                val minutes = minutesNumber?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
                if (minutes == null || minutes !in 1..MAX_MINUTES)
                    add("$where's minutes should be a whole number from 1 to $MAX_MINUTES.")
                val summary = text(g, "summary", "$where's summary", MAX_SUMMARY, required = true)
                val more = mutableListOf<String>()
                when (val paragraphs = g.opt("more")) {
                    null, JSONObject.NULL -> Unit
                    !is JSONArray -> add("$where's \"more\" should be a list of paragraphs.")
                    else -> {
                        if (paragraphs.length() > MAX_PARAGRAPHS)
                            add("$where has ${paragraphs.length()} paragraphs. The most is $MAX_PARAGRAPHS.")
                        // Even when there are too many paragraphs, the first MAX_PARAGRAPHS are
                        // still checked, so their own faults are listed as well.
                        for (p in 0 until minOf(paragraphs.length(), MAX_PARAGRAPHS)) {
                            val paragraph = paragraphs.opt(p)
                            if (paragraph !is String) {
                                add("$where's paragraph ${p + 1} should be text.")
                                continue
                            }

                            val clean = paragraph.trim()
                            when {
                                clean.length > MAX_PARAGRAPH -> add("$where's paragraph ${p + 1} is longer than $MAX_PARAGRAPH characters.")
                                HTML.containsMatchIn(clean) -> add("$where's paragraph ${p + 1} has HTML in it. Packs are plain text only.")
                                // Blank paragraphs are dropped silently. A paragraph that is both
                                // too long and has HTML reports only its length.
                                clean.isNotEmpty() -> more.add(clean)
                            }
                        }
                    }
                }

                val further =
                    text(g, "furtherReading", "$where's further reading", MAX_FURTHER, required = false)
                        .ifEmpty { null }
                // The guide is added even if it has problems. Here minutes ?: 1 only lets
                // construction succeed, because any problem discards guides.
                guides.add(PackGuide(category, gTitle, minutes ?: 1, summary, more, further))
            }
        }

        if (problems.isNotEmpty()) {
            // Duplicates are removed before the cap. For example, 11 distinct problems show the
            // first 8 plus "And 3 more."
            val shown = problems.distinct()
            return PackParseResult.Problems(
                if (shown.size <= MAX_PROBLEMS) shown
                else shown.take(MAX_PROBLEMS) + "And ${shown.size - MAX_PROBLEMS} more.",
            )
        }

        return PackParseResult.Ok(
            ContentPack(id, title, author, description, version, audience, guides),
        )
    }
}
