/*
 * Checks the Toolbox helpers against a store wiped before each test. The tests cover a built-in
 * guide looked up by id, content packs installed, refused and removed, a PDF imported, rendered
 * and deleted, and WAV and MP3 files imported and sought through. Input files are written to the
 * data folder root with file(). Each TestStore.use block opens a container under a fresh key,
 * whose packs, toolbox and vault the helpers take.
 */
package com.beltenix.pads.toolbox

import com.beltenix.pads.TestStore
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.domain.ContentPacks
import com.beltenix.pads.domain.Guides
import com.beltenix.pads.domain.PackParseResult
import com.beltenix.pads.ui.toolbox.PickedDocument
import com.beltenix.pads.ui.toolbox.addPack
import com.beltenix.pads.ui.toolbox.loadPackGuide
import com.beltenix.pads.ui.toolbox.openResource
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.flow.first
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Toolbox screens' jobs (J15–J17), through the helpers and repositories the screens call. */
class ToolboxScreensTest {
    /**
     * wipe runs before every test, so files and rows written by one test are not seen by the next.
     */
    @BeforeEach
    fun fresh() = TestStore.wipe()

    private fun file(name: String) = File(DesktopPaths.root, name)

    @Test
    fun builtInGuideOpensById() {
        // Lookup is by id; an unknown id returns null.
        val g = Guides.byId("racing-name-it")!!
        assertEquals("When my mind is racing", g.category)
        assertEquals(3, g.more.size)
        assertTrue(g.furtherReading!!.isNotBlank())
        assertNull(Guides.byId("no-such-guide"))
    }

    @Test
    fun goodPackInstallsAndReadsBadPackListsProblemsAndWritesNothing() {
        // This pack is valid; its empty second "more" entry is dropped on read, as the guide.more
        // check below shows.
        val good = file("good.padspack").apply {
            writeText(
                """{"format":"pads-pack","version":1,"id":"settling-in","title":"Settling in","author":"Ana",
                "audience":"toolbox","guides":[{"title":"First week","category":"Moving and settling","minutes":2,
                "summary":"Go slowly.","more":["Unpack one room.","","Find the shop."],"furtherReading":"A book"}]}""",
            )
        }
        // This pack has an id with capitals and a space, no title and no guides. It must give at
        // least three problems, the no-guides message among them.
        val bad = file("bad.padspack").apply {
            writeText("""{"format":"pads-pack","version":1,"id":"Settling In","audience":"toolbox","guides":[]}""")
        }
        TestStore.use(TestStore.newKey()) { c ->
            assertTrue(addPack(c.packs, good) is PackParseResult.Ok)
            val listed = c.packs.guides(ContentPacks.AUDIENCE_TOOLBOX).first().single()
            // loadPackGuide returns the guide together with its pack, and the pack may be null.
            val (guide, pack) = loadPackGuide(c.packs, listed.id)!!
            assertEquals(listOf("First week", "Moving and settling"), listOf(guide.title, guide.category))
            assertEquals(listOf("Unpack one room.", "Find the shop."), guide.more)
            assertEquals("A book", guide.furtherReading)
            assertEquals("Ana", pack!!.author)

            val refused = addPack(c.packs, bad) as PackParseResult.Problems
            assertTrue(refused.problems.size >= 3, refused.problems.toString())
            assertTrue(refused.problems.contains("The pack has no guides."))
            // After the refusal, only the good pack and its one guide are listed, so a refused
            // pack writes nothing.
            assertEquals(listOf("settling-in"), c.packs.packs.first().map { it.id })
            assertEquals(listOf(listed), c.packs.guides(ContentPacks.AUDIENCE_TOOLBOX).first())

            c.packs.remove("settling-in")
            // Once its pack is removed, the guide id no longer loads.
            assertNull(loadPackGuide(c.packs, listed.id))
        }
    }

    @Test
    fun pdfIsImportedRenderedAndDeleted() {
        val source = file("Leaflet.pdf")
        // A blank one-page PDF written with PDFBox.
        PDDocument().use { it.addPage(PDPage()); it.save(source) }
        TestStore.use(TestStore.newKey()) { c ->
            val id = c.toolbox.import(PickedDocument(source), Guides.categories.first()).getOrThrow()
            val r = c.toolbox.get(id)!!
            val opened = openResource(c.toolbox.vault, r)
            assertEquals(1, opened.pdf!!.pageCount)
            // render(0, 300) draws the first page at a width of 300 pixels.
            assertEquals(300, opened.pdf!!.render(0, 300).width)
            opened.close()
            // openResource writes a plain working file, and close deletes it.
            assertFalse(opened.file.exists())

            c.toolbox.delete(r)
            // delete removes both the sealed file from the vault folder and the resource's
            // listing.
            assertFalse(File(DesktopPaths.vault, r.fileName).exists())
            assertTrue(c.toolbox.resources.first().isEmpty())
        }
    }

    @Test
    fun wavAndMp3AreImportedAndSeek() {
        // One second of a low sawtooth, 8 kHz mono.
        val format = AudioFormat(8000f, 16, 1, true, false)
        // The 16,000 bytes are 8,000 little-endian 16-bit samples, one second at 8 kHz. Each odd
        // (high) byte is (it / 2) % 16, so byte 1 gives 0, byte 3 gives 1, and byte 33 wraps to 0
        // again; the even low bytes are zero.
        val pcm = ByteArray(16_000) { if (it % 2 == 1) ((it / 2) % 16).toByte() else 0 }
        val wav = file("Tone.wav")
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, 8000), AudioFileFormat.Type.WAVE, wav)
        // One second of a 440 Hz tone, encoded by lame (Debian package lame) at 32 kbps mono.
        val mp3 = file("Tone.mp3")
        // The MP3 is copied from the test resources into the data folder, so both files are
        // imported the same way.
        mp3.writeBytes(javaClass.getResourceAsStream("/toolbox/tone.mp3")!!.readBytes())
        TestStore.use(TestStore.newKey()) { c ->
            for (source in listOf(wav, mp3)) {
                val id = c.toolbox.import(PickedDocument(source), "Life in View").getOrThrow()
                val opened = openResource(c.toolbox.vault, c.toolbox.get(id)!!)
                val player = opened.player!!
                // The duration only has to fall within 900..1200 ms, not exactly 1000.
                assertTrue(player.durationMs in 900..1200, "${source.name}: ${player.durationMs} ms")
                player.seekTo(600)
                assertEquals(600, player.positionMs)
                // Seeking past the end clamps the position to the duration.
                player.seekTo(60_000)
                assertEquals(player.durationMs, player.positionMs)
                opened.close()
            }
        }
    }
}
