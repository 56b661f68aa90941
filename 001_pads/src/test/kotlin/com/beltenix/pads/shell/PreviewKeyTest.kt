/*
 * Drives previewKey directly with made-up key events against an unlocked DesktopApp, counting how
 * often the handler held in a Compose state cell runs. With no BackKeys entry, Esc and Alt+Left
 * key-downs return true and call the handler. A pushed BackKeys entry that returns true consumes
 * Esc without the handler running. Backspace, plain Left, a key release, and any key after lock
 * all return false.
 */
package com.beltenix.pads.shell

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.previewKey
import com.beltenix.pads.desktop.ui.BackKeys
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job J10: Esc and Alt+← reach a sheet's BackKeys handler first, else the registered back. */
@OptIn(InternalComposeUiApi::class)
class PreviewKeyTest {
    @Test
    fun `back keys go to BackKeys, then to the back handler, only while open`() = runBlocking {
        val app = DesktopApp()
        app.deleteEverything()
        // The key from pin.create opens the app so previewKey sees an unlocked session; the final
        // check after lock() shows the same Esc is then ignored.
        app.unlock(app.pin.create("481937"))
        var backs = 0
        // previewKey reads the handler through this state cell, so whichever lambda it holds is
        // the one run; this one only increments backs.
        val handler = mutableStateOf<() -> Unit>({ backs++ })
        val esc = KeyEvent(Key.Escape, KeyEventType.KeyDown)

        assertTrue(previewKey(app, handler, esc))
        assertEquals(1, backs)
        assertTrue(previewKey(app, handler, KeyEvent(Key.DirectionLeft, KeyEventType.KeyDown, isAltPressed = true)))
        assertEquals(2, backs)

        val close = { true }
        // close returns true, so the key counts as handled by BackKeys and backs stays at 2.
        BackKeys.push(close)
        assertTrue(previewKey(app, handler, esc))
        assertEquals(2, backs)
        // Removing close means the later events are not taken by it.
        BackKeys.remove(close)

        // Text fields keep Backspace and plain arrows; a key's release is not a second back.
        assertFalse(previewKey(app, handler, KeyEvent(Key.Backspace, KeyEventType.KeyDown)))
        assertFalse(previewKey(app, handler, KeyEvent(Key.DirectionLeft, KeyEventType.KeyDown)))
        assertFalse(previewKey(app, handler, KeyEvent(Key.Escape, KeyEventType.KeyUp)))
        app.lock()
        assertFalse(previewKey(app, handler, esc))
        assertEquals(2, backs)
    }
}
