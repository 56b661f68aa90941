package com.beltenix.pads.settings

import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.desktop.BuildInfo
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.stubs.StandInServer
import com.beltenix.pads.ui.PlatformUi
import com.beltenix.pads.ui.settings.checkForUpdates
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * J18's update check against the stand-in's manifest. Updates reads PADS_UPDATES_URL once per
 * process, so each check runs in a child JVM pointed at its own stand-in.
 */
class SettingsUpdateCheckTest {
    /** What the screen shows after a check against a manifest offering [version]; null: none answers. */
    private fun checkAgainst(version: String?): List<String> {
        val server = StandInServer.start(manifestVersion = version ?: BuildInfo.VERSION)
        val url = server.url
        if (version == null) server.stop()
        try {
            val child = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"),
                SettingsUpdateCheckTest::class.java.name,
            ).redirectError(ProcessBuilder.Redirect.DISCARD)
            child.environment()["PADS_UPDATES_URL"] = url + StandInServer.MANIFEST
            val process = child.start()
            val lines = process.inputStream.bufferedReader().readLines()
            process.waitFor(60, TimeUnit.SECONDS)
            return lines.map { it.replace(url, "URL") }
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a newer version opens its download page, the same version doesn't, no answer says so`() {
        assertEquals(listOf("Version 9.9.9 is ready.", "opened URL/download/"), checkAgainst("9.9.9"))
        assertEquals(listOf("You have the latest version."), checkAgainst(BuildInfo.VERSION))
        assertEquals(listOf("Couldn't check just now. Try again later."), checkAgainst(null))
    }

    companion object {
        /** The child: one check as the Settings screen runs it; prints the shown text and any page opened. */
        @JvmStatic
        fun main(args: Array<String>) = runBlocking {
            val state = mutableStateOf<String?>(null)
            val opened = mutableListOf<String>()
            val platform = object : PlatformUi {
                override fun copyText(label: String, text: String) = Unit
                override fun shareText(text: String) = false
                override fun openUrl(url: String) = opened.add(url)
                override fun handOff(contact: ContactEntity, app: ContactApp, message: String) = false
                override fun clearSharingNotification() = Unit
                override val deviceWord = "computer"
            }
            checkForUpdates(platform, state)
            println(state.value)
            opened.forEach { println("opened $it") }
        }
    }
}
