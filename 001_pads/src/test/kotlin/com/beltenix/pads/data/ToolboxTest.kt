/*
 * Tests the Toolbox's encrypted file store. An imported file is kept as a sealed copy in the vault
 * folder. It can be opened as its original bytes into the open folder, and closeAll removes that
 * opened copy. Deleting the resource removes both its sealed file and its row. Imports of
 * unsupported types and of files over 25 MB are refused and leave nothing in the vault, and a name
 * leading outside the vault is rejected.
 */
package com.beltenix.pads.data

import com.beltenix.pads.TestStore
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.ui.toolbox.PickedDocument
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.io.RandomAccessFile

/** Job 13: Toolbox files are kept encrypted, opened to the open folder, and deleted. */
class ToolboxTest {
    @BeforeEach
    fun fresh() = TestStore.wipe()

    @Test
    fun `a file is sealed, opens to the open folder, and is deleted with its row`() {
        // The bytes follow a pattern, so the opened copy can be compared byte for byte with the
        // source.
        val bytes = ByteArray(70_000) { (it * 7).toByte() }
        val source = File(DesktopPaths.root, "Walk.mp3").apply { writeBytes(bytes) }
        TestStore.use(TestStore.newKey()) { app ->
            val id = app.toolbox.import(PickedDocument(source), "Calm").getOrThrow()
            val resource = app.toolbox.get(id)!!
            assertEquals(listOf("AUDIO", "audio/mpeg", "Walk"), listOf(resource.kind, resource.mimeType, resource.title))
            val sealed = File(DesktopPaths.vault, resource.fileName)
            // The sealed file is exactly 28 bytes longer than the source file.
            assertEquals(source.length() + 28, sealed.length())

            val opened = app.vault.openToCache(resource.fileName, "mp3")
            assertEquals(DesktopPaths.open, opened.parentFile)
            assertArrayEquals(bytes, opened.readBytes())
            app.vault.closeAll()
            // After closeAll the plain copy in the open folder no longer exists.
            assertFalse(opened.exists())

            app.toolbox.delete(resource)
            assertFalse(sealed.exists())
            assertTrue(app.toolbox.resources.first().isEmpty())
        }
    }

    @Test
    fun `other kinds, files over 25 MB and names outside the vault are refused`() {
        val big = File(DesktopPaths.root, "Big.pdf")
        // setLength creates a 26,000,000-byte file without writing any content. That is above the
        // 25 MB limit named in the test.
        RandomAccessFile(big, "rw").use { it.setLength(26_000_000) }
        TestStore.use(TestStore.newKey()) { app ->
            val text = File(DesktopPaths.root, "Notes.txt").apply { writeText("hello") }
            assertEquals(
                "PADS for Windows can keep PDF, MP3 and WAV files.",
                app.toolbox.import(PickedDocument(text), "Calm").exceptionOrNull()?.message,
            )
            assertTrue(app.toolbox.import(PickedDocument(big), "Calm").exceptionOrNull() is FileVault.TooLargeException)
            // Neither refused import leaves a file behind in the vault.
            assertTrue(app.vault.fileNames().isEmpty())
            // "../x" would resolve outside the vault folder, so openToCache throws
            // IllegalArgumentException before opening anything.
            assertThrows(IllegalArgumentException::class.java) { app.vault.openToCache("../x", "pdf") }
        }
    }
}
