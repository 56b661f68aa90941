/*
 * Runs first-run setup and a later unlock through the same helpers the setup and unlock screens
 * call, using plain Compose state cells as the screen state. Order matters: deleteEverything
 * clears the data folder, pin.create yields a key that unlock opens, the recovery words and
 * onboarding are saved against the open container, and a task is added. Then lock drops the
 * container, and unlockAttempt must reopen the same data. A second test checks the boundaries of
 * quiet().
 */
package com.beltenix.pads.shell

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.quiet
import com.beltenix.pads.desktop.ui.saveRecoveryWords
import com.beltenix.pads.desktop.ui.unlockAttempt
import com.beltenix.pads.domain.RecoveryPhrase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalTime

/** Job J8/J9 through DesktopApp as the setup and unlock screens drive it; J4's quiet hours. */
class ShellStartTest {
    @Test
    fun `a new data folder is set up, locked and opened again with the PIN`() = runBlocking {
        val app = DesktopApp()
        app.deleteEverything()
        assertFalse(app.pin.isSetUp())
        assertFalse(app.settings.current().onboardingDone)

        // Setup: the PIN step, the words step, then the name ends it.
        val key = app.pin.create("481937")
        app.unlock(key)
        key.fill(0)
        val container = checkNotNull(app.open.value)
        assertTrue(DesktopPaths.keys.exists())
        val busy = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        var saved = false
        // saveRecoveryWords reports success through its first callback; saved being true and
        // hasRecovery() afterwards show the phrase was stored.
        saveRecoveryWords({ saved = it }, container, app, RecoveryPhrase.generate(), busy, message)
        assertTrue(saved)
        assertTrue(app.pin.hasRecovery())
        // The name is passed with spaces around it and is read back trimmed.
        app.settings.completeOnboarding(" Sam ")
        assertTrue(app.settings.current().onboardingDone)
        assertEquals("Sam", app.settings.current().name)
        container.plan.addTask("Call the bank", addToThree = false)

        app.lock()
        assertNull(app.open.value)

        // Unlock: a wrong PIN, then the right one.
        val error = mutableStateOf(false)
        val waitUntil = mutableLongStateOf(0L)
        val lockedOut = mutableStateOf(false)
        val clear = mutableStateOf(0)
        // One wrong PIN sets error and a message counting the tries left (4 after this first
        // failure), and the app stays locked.
        unlockAttempt(app, "000001", error, message, waitUntil, lockedOut, clear, busy)
        assertTrue(error.value)
        assertEquals("That PIN isn't right. 4 more tries before a short wait.", message.value)
        assertNull(app.open.value)
        unlockAttempt(app, "481937", error, message, waitUntil, lockedOut, clear, busy)
        assertFalse(error.value)
        // After the failed attempt and the successful one, clear has gone from 0 to 2 and busy is
        // back to false.
        assertEquals(2, clear.value)
        assertFalse(busy.value)
        val reopened = checkNotNull(app.open.value)
        // The reopened container lists the task added before lock, so the data survives a lock and
        // unlock.
        assertEquals(listOf("Call the bank"), reopened.plan.tasks.first().map { it.title })
        app.lock()
    }

    @Test
    fun `quiet hours run from 21 00 until 08 00`() {
        // quiet is true from 21:00 inclusive through 07:59 and false from 08:00 to 20:59, so the
        // range wraps past midnight with an inclusive start and an exclusive end.
        assertTrue(quiet(LocalTime.of(21, 0)))
        assertTrue(quiet(LocalTime.of(7, 59)))
        assertFalse(quiet(LocalTime.of(8, 0)))
        assertFalse(quiet(LocalTime.of(20, 59)))
    }
}
