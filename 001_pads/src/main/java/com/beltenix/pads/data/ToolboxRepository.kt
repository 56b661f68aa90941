/*
 * Copies a picked PDF, MP3 or WAV file into the FileVault and records it as a row in the resources
 * table. It also exposes all rows as a flow and removes a row together with its stored file.
 * Import copies the file into the vault first, so the row can hold the name the vault returns.
 */
package com.beltenix.pads.data

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ResourceEntity
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.domain.ResourceKind
import com.beltenix.pads.ui.toolbox.PickedDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class ToolboxRepository(
    private val db: PadsDatabase,
    val vault: FileVault
) {
    val resources: Flow<List<ResourceEntity>> = db.resources().observeAll()

    suspend fun get(id: Long): ResourceEntity? = db.resources().get(id)

    /**
     * Any failure becomes Result.failure, including an unsupported extension. On success the
     * Result holds the Long that insert returns.
     */
    suspend fun import(doc: PickedDocument, category: String): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            // Lowercasing lets "Song.MP3" match "mp3".
            val extension = doc.file.extension.lowercase()
            val kind: ResourceKind
            val mimeType: String
            when (extension) {
                "pdf" -> {
                    kind = ResourceKind.PDF
                    mimeType = "application/pdf"
                }
                "mp3" -> {
                    kind = ResourceKind.AUDIO
                    mimeType = "audio/mpeg"
                }
                "wav" -> {
                    kind = ResourceKind.AUDIO
                    mimeType = "audio/wav"
                }
                else -> error("PADS for Windows can keep PDF, MP3 and WAV files.")
            }
            // A picked file named ".pdf" has an empty base name, so its title falls back to
            // "Document".
            val title = doc.file.nameWithoutExtension
                .take(80)
                .ifBlank { if (kind == ResourceKind.PDF) "Document" else "Recording" }
            val (storedName, size) = vault.importFrom(doc.file)
            db.resources().insert(
                ResourceEntity(
                    kind = kind.name,
                    title = title,
                    category = category,
                    fileName = storedName,
                    mimeType = mimeType,
                    sizeBytes = size,
                    createdAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * The stored file is deleted before the row, using the row's fileName.
     */
    suspend fun delete(resource: ResourceEntity): Unit = withContext(Dispatchers.IO) {
        vault.delete(resource.fileName)
        db.resources().delete(resource)
    }
}
