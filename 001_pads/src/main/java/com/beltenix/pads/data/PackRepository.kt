package com.beltenix.pads.data

import com.beltenix.pads.data.db.ContentPackEntity
import com.beltenix.pads.data.db.PackGuideEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.domain.ContentPack
import com.beltenix.pads.domain.ContentPacks
import com.beltenix.pads.domain.PackParseResult
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the content packs. Single-user, on-device — the entities
 * stand alone, with no user scoping.
 */
class PackRepository(private val db: PadsDatabase) {

    /** Every installed pack. */
    val packs: Flow<List<ContentPackEntity>> = db.packs().observePacks()

    /** The learning guides from packs viewable as [audience]. */
    fun guides(audience: String): Flow<List<PackGuideEntity>> =
        db.packs().observeGuides(audience)

    suspend fun pack(id: String): ContentPackEntity? = db.packs().pack(id)

    suspend fun guide(id: Long): PackGuideEntity? = db.packs().guide(id)

    suspend fun guidesOf(packId: String): List<PackGuideEntity> =
        db.packs().guidesOf(packId)

    /**
     * Parse [text] and, on success, install it. Returns the parse result, so
     * the caller can show validation errors — a failed import writes nothing.
     */
    suspend fun add(text: String, now: Long = System.currentTimeMillis()): PackParseResult {
        val result = ContentPacks.parse(text)
        // Only an Ok result is saved. Any other result is returned untouched, so a failed parse
        // leaves the stored packs as they were.
        if (result is PackParseResult.Ok) save(result.pack, now)
        return result
    }

    /**
     * Install a [pack], replacing any earlier pack with the same id. [now]
     * sets `importedAt`.
     */
    suspend fun save(pack: ContentPack, now: Long = System.currentTimeMillis()) {
        // The pack row and its guides go to replacePack together. Each guide's position is its
        // index, so three guides store positions 0, 1 and 2 in listed order. A null furtherReading
        // is stored as an empty string.
        db.packs().replacePack(
            pack = ContentPackEntity(
                id = pack.id,
                title = pack.title,
                author = pack.author,
                description = pack.description,
                version = pack.version,
                audience = pack.audience,
                importedAt = now,
            ),
            guides = pack.guides.mapIndexed { index, guide ->
                PackGuideEntity(
                    packId = pack.id,
                    category = guide.category,
                    title = guide.title,
                    minutes = guide.minutes,
                    summary = guide.summary,
                    more = guide.more.joinToString("\n"),
                    furtherReading = guide.furtherReading.orEmpty(),
                    position = index,
                )
            },
        )
    }

    /** Remove a pack. */
    suspend fun remove(packId: String) {
        db.packs().removePack(packId)
    }

    /**
     * For example, "First\n\n  Second " gives ["First", "Second"]. A paragraph that itself held a
     * newline comes back as two paragraphs.
     */
    companion object {
        /**
         * Split a stored `more` pool back into its paragraphs —
         * the inverse of the newline-join in [save]. Blank lines drop.
         */
        fun paragraphs(more: String): List<String> =
            more.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
