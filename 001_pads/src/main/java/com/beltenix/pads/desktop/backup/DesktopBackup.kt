package com.beltenix.pads.desktop.backup

import com.beltenix.pads.AppInfo
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.export.DataExport
import com.beltenix.pads.data.export.DataImport
import com.beltenix.pads.data.export.ExportData
import com.beltenix.pads.data.export.ImportProblem
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.desktop.security.BackupCrypto
import com.beltenix.pads.desktop.security.PinVault
import com.beltenix.pads.domain.RecoveryPhrase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * One encrypted backup file of the collection, sealed with a key derived from the recovery
 * words via [BackupCrypto].
 *
 * The plaintext inside the seal is a ZIP with:
 *  - `backup.json`       — `{format:"pads-windows-backup", version:1, createdAt, app, files}`;
 *  - `pads-export.json`  — the common per-resource format ([DataExport]);
 *  - `files/<name>`      — each attachment, cleartext.
 */
object DesktopBackup {

    const val EXTENSION = "padsbackup"

    private const val FORMAT = "pads-windows-backup"
    private const val MANIFEST = "backup.json"
    private const val EXPORT = "pads-export.json"
    private const val FILES = "files/"

    /** A suggested save name. */
    fun fileName(day: LocalDate): String = "PADS backup $day.$EXTENSION"

    /**
     * Writes the backup for the collection to [target] and returns the number of attachments
     * written.
     *
     * An atomic write: the archive is built beside the target and moved into place only when it is
     * whole, so a failed write never leaves the target truncated.
     */
    suspend fun write(
        target: File,
        key: PinVault.BackupKey,
        db: PadsDatabase,
        vault: FileVault,
    ): Int = withContext(Dispatchers.IO) {
        val json = DataExport.exportJson(db)
        // The list is parsed from the very JSON written into the archive, so attachment names
        // match the exported metadata.
        val archived = DataExport.parse(json).resources
        val present = vault.fileNames().toSet()

        // Only attachments that are really there go into the pack — a resource whose file is gone
        // is carried as metadata only. Names the vault rejects, and duplicates pointing at one
        // file, are skipped rather than failing the whole backup over one bad row.
        val names = archived.map { it.fileName }.distinct()
            .filter { it in present && FileVault.SAFE_NAME.matches(it) }

        val parent = target.absoluteFile.parentFile
            ?: throw BackupProblem("PADS can't save there. Choose another folder.")
        // The temporary file sits in the target's own folder, so the move is a rename within one
        // file system. An old .part file is overwritten.
        val temporary = File(parent, target.name + ".part")
        try {
            BufferedOutputStream(FileOutputStream(temporary), 1 shl 13).use { out ->
                val sealed = BackupCrypto.encrypting(out, key.key, key.salt, key.memoryKib, key.iterations)
                ZipOutputStream(sealed).use { zip ->
                    zip.putNextEntry(ZipEntry(MANIFEST))
                    zip.write(
                        JSONObject()
                            .put("format", FORMAT)
                            .put("version", 1)
                            .put("createdAt", System.currentTimeMillis())
                            .put("app", AppInfo.versionName)
                            .put("files", names.size)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    )
                    zip.closeEntry()

                    zip.putNextEntry(ZipEntry(EXPORT))
                    zip.write(json.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()

                    for (name in names) {
                        zip.putNextEntry(ZipEntry(FILES + name))
                        vault.copyPlainTo(name, zip)
                        zip.closeEntry()
                    }
                }
            }
            // Both use blocks have closed by now, so the ZIP trailer and the seal's last bytes are
            // on disk before the file takes the target's name.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (cause: Exception) {
            // The original exception, including cancellation, is rethrown after cleanup.
            temporary.delete()
            throw cause
        }
        // This matches the "files" count written into the manifest.
        names.size
    }

    /**
     * Restores [source] into the collection. Attachments whose resource is already here, or
     * whose file is missing from the backup, are skipped.
     */
    suspend fun restore(
        source: File,
        phrase: RecoveryPhrase,
        db: PadsDatabase,
        vault: FileVault,
    ): RestoreResult = withContext(Dispatchers.IO) {
        val stored = LinkedHashMap<String, String>() // archive name → vault name

        val data = try {
            read(source, phrase, vault, stored)
        } catch (cause: Exception) {
            // runCatching keeps a failed delete from replacing the error that is mapped below.
            stored.values.forEach { runCatching { vault.delete(it) } }
            throw when (cause) {
                is CancellationException -> cause

                is BackupProblem -> cause

                is BackupCrypto.WrongKeyException ->
                    BackupProblem(
                        "Those words don't open this backup. Check them against your paper, or try the words you had when this backup was made.",
                    )

                is BackupCrypto.DamagedException ->
                    BackupProblem("This backup is incomplete or damaged. Try another copy.")

                is ImportProblem -> BackupProblem(cause.message ?: "PADS couldn't read this backup. Nothing was changed.")
                else -> BackupProblem("PADS couldn't read this backup. Nothing was changed.")
            }
        }

        // Every failure from here on must give back the attachments stored above, or a failed
        // add leaves orphan files on disk.
        val summary = try {
            // Resources are stripped here and inserted below, because each must point at its new
            // vault name, not at the name in the archive.
            DataImport.merge(db, data.copy(resources = emptyList()), includeContacts = true)
        } catch (cause: Exception) {
            stored.values.forEach { runCatching { vault.delete(it) } }
            if (cause is CancellationException) throw cause
            throw BackupProblem("PADS couldn't add this backup. Nothing was changed.")
        }

        // Insert only the resources not already here, each pointing at its stored copy. Two
        // archive resources can name one file, so a shared name is inserted once — and a vault
        // blob no inserted resource points at is removed afterwards.
        var filesAdded = 0
        var filesSkipped = 0
        // The NUL separator keeps title and createdAt apart, so "a1" + "2" and "a" + "12" don't
        // collide as one key.
        val existing = db.resources().all()
            .map { it.title.trim() + "\u0000" + it.createdAt }
            .toSet()
        val usedVaultFiles = mutableSetOf<String>()
        try {
            for (resource in data.resources) {
                val newName = stored[resource.fileName]
                // A second resource that shares an already-inserted vault file is counted as
                // skipped, so each blob has at most one row.
                if (newName == null || newName in usedVaultFiles ||
                    resource.title.trim() + "\u0000" + resource.createdAt in existing
                ) {
                    ++filesSkipped
                    continue
                }
                // The backup's id is set to 0, and the file name is replaced by the stored vault
                // name.
                db.resources().insert(resource.copy(id = 0, fileName = newName))
                usedVaultFiles += newName
                ++filesAdded
            }
        } finally {
            // Blobs that no inserted resource points at are removed, on failure too.
            stored.values.filter { it !in usedVaultFiles }
                .forEach { runCatching { vault.delete(it) } }
        }

        RestoreResult(
            summary = summary.copy(
                added = if (filesAdded > 0) {
                    // A "Toolbox files" line is added only when the count is nonzero.
                    summary.added + ("Toolbox files" to filesAdded)
                } else {
                    summary.added
                },
                skipped = if (filesSkipped > 0) {
                    summary.skipped + ("Toolbox files" to filesSkipped)
                } else {
                    summary.skipped
                },
            ),
            filesAdded = filesAdded,
        )
    }

    /**
     * Opens and decrypts [source], importing each attachment into [fileVault] as it goes and
     * recording archive-name → vault-name in [stored] (the caller deletes those blobs if anything
     * after this fails).
     */
    private suspend fun read(
        source: File,
        phrase: RecoveryPhrase,
        fileVault: FileVault,
        stored: MutableMap<String, String>,
    ): ExportData {
        var exportJson: String? = null

        BufferedInputStream(FileInputStream(source), 1 shl 13).use { raw ->
            val header = try {
                BackupCrypto.readHeader(raw)
            } catch (e: BackupCrypto.NotABackupException) {
                throw BackupProblem("This isn't a PADS backup from a computer. Choose a file that ends in .$EXTENSION.")
            }

            // The salt and cost come from the header, so a backup made with other parameters still
            // derives its key. The derivation is CPU work, so it runs off the IO pool.
            val key = withContext(Dispatchers.Default) {
                PinVault.backupKeyFor(
                    phrase = phrase,
                    salt = header.salt,
                    memoryKib = header.memoryKib,
                    iterations = header.iterations,
                )
            }
            try {
                val plain = BackupCrypto.decrypting(raw, header, key)
                ZipInputStream(plain).use { zip ->
                    var sawManifest = false
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        when {
                            entry.name == MANIFEST -> {
                                // The manifest is capped at 65,536 bytes.
                                val manifest = JSONObject(String(readCapped(zip, 1 shl 16), Charsets.UTF_8))
                                // A missing format reads as "" and is rejected. A missing version
                                // reads as 0 and is accepted.
                                if (manifest.optString("format") != FORMAT ||
                                    manifest.optInt("version") > 1
                                ) {
                                    throw BackupProblem(
                                        "This backup is from a newer or different PADS. Update PADS and try again.",
                                    )
                                }
                                sawManifest = true
                            }

                            entry.name == EXPORT ->
                                exportJson = String(readCapped(zip, DataExport.MAX_IMPORT_BYTES), Charsets.UTF_8)

                            entry.name.startsWith(FILES) -> {
                                // Attachments come straight into the vault; the name check is
                                // repeated here because the backup file is untrusted input.
                                val archived = entry.name.removePrefix(FILES)
                                // Only the first entry with a given name is stored. A repeated
                                // name in the archive is ignored, so it can't leave a second,
                                // untracked blob behind.
                                if (FileVault.SAFE_NAME.matches(archived) &&
                                    archived !in stored
                                ) {
                                    // Each attachment is capped at 25,000,000 bytes.
                                    val bytes = readCapped(zip, FileVault.MAX_BYTES)
                                    stored[archived] = fileVault.storeBytes(bytes)
                                    // The plaintext copy is cleared once the vault holds it.
                                    bytes.fill(0)
                                }
                            }
                        }
                        zip.closeEntry()
                    }
                    // Read to the end so the seal is checked over the whole file.
                    val rest = ByteArray(1 shl 16)
                    // The seal is checked only at the end of the stream, so this drain runs before
                    // the manifest check; a tampered tail then fails as damaged rather than being
                    // accepted.
                    while (plain.read(rest) >= 0) {
                    }
                    // Attachments may already be in the vault when this throws. The caller removes
                    // them through stored.
                    if (!sawManifest) {
                        throw BackupProblem("This backup is incomplete or damaged. Try another copy.")
                    }
                }
            } finally {
                // The derived key is wiped whether decryption succeeds or throws.
                key.fill(0)
            }
        }

        val payload = exportJson
            ?: throw BackupProblem("This backup is incomplete or damaged. Try another copy.")
        return DataImport.readExport(ByteArrayInputStream(payload.toByteArray(Charsets.UTF_8)))
    }

    /** Reads a stream entry without trusting the archive's declared size — only [max] bytes. */
    private fun readCapped(input: InputStream, max: Long): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(1 shl 16)
        var total = 0L
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            total += n
            // The limit is checked before the chunk is buffered, so memory never holds more than
            // max bytes. With max 65,536, a running total of 65,537 throws.
            if (total > max) {
                throw BackupProblem("Something in this backup is larger than PADS allows, so it wasn't opened.")
            }
            buffer.write(chunk, 0, n)
        }
        return buffer.toByteArray()
    }
}
