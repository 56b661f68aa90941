package com.beltenix.pads.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Screenshot private mode:
 * `SetWindowDisplayAffinity(WDA_EXCLUDEFROMCAPTURE)` keeps screen capture from
 * including the window. It does not stop a camera pointed at the screen.
 */
object WindowGuard {
    private const val WDA_NONE = 0x00000000
    private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011

    @Structure.FieldOrder("cbSize", "dwTime")
    class LastInputInfo : Structure() {
        /**
         * Must equal the struct size: two 4-byte fields make 8 bytes.
         */
        @JvmField var cbSize: Int = 8
        @JvmField var dwTime: Int = 0
    }

    // Kernel32 extras, declared here for the tick count.
    private interface Kernel32Extra : StdCallLibrary {
        /**
         * The unsigned tick count arrives as a signed Int, which goes negative past 2^31 ms.
         */
        fun GetTickCount(): Int
    }

    private interface User32Extra : StdCallLibrary {
        fun SetWindowDisplayAffinity(hWnd: WinDef.HWND, dwAffinity: Int): Boolean
        fun GetLastInputInfo(info: LastInputInfo): Boolean
        fun OpenInputDesktop(dwFlags: Int, fInherit: Boolean, dwDesiredAccess: Int): WinNT.HANDLE?
        fun CloseDesktop(hDesktop: WinNT.HANDLE): Boolean
    }

    // Loaded once; null off Windows or when loading fails.
    private val user32: User32Extra? by lazy {
        // On other platforms no native library is loaded.
        if (!Platform.isWindows()) null
        else runCatching { Native.load("user32", User32Extra::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }
    private val kernel32: Kernel32Extra? by lazy {
        if (!Platform.isWindows()) null
        else runCatching { Native.load("kernel32", Kernel32Extra::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }

    fun setPrivate(window: Window, enabled: Boolean) {
        val u = user32 ?: return // Windows only
        runCatching {
            // Exceptions are swallowed, so the caller learns nothing about whether the affinity
            // took effect.
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            u.SetWindowDisplayAffinity(hwnd, if (enabled) WDA_EXCLUDEFROMCAPTURE else WDA_NONE)
        }
    }

    /** Milliseconds since the last mouse/keyboard input, user-wide. Null off
     *  Windows or if the call fails. */
    fun idleMillis(): Long? {
        val u = user32 ?: return null
        val k = kernel32 ?: return null
        return runCatching {
            val info = LastInputInfo()
            if (!u.GetLastInputInfo(info)) return@runCatching null
            // GetTickCount wraps at 2^32 — modular subtraction gives the delta
            // across the wrap.
            (k.GetTickCount().toLong() - info.dwTime).let {
                // Example: tick Int.MIN_VALUE and dwTime Int.MAX_VALUE give -4294967295, and
                // adding 2^32 gives 1 ms.
                if (it < 0) it + 0x100000000L else it
            }
        }.getOrNull()
    }

    /**
     * Is the Windows desktop screen locked? While locked, a different desktop
     * holds input and `OpenInputDesktop` refuses to attach to it, so an
     * inaccessible input desktop is treated as "locked".
     *
     * Off Windows, or on any call failure, returns false.
     */
    fun windowsLocked(): Boolean {
        val u = user32 ?: return false
        return runCatching {
            val desk = u.OpenInputDesktop(0, false, 0x0100) // DESKTOP_SWITCHDESKTOP
            if (desk == null) {
                // Any failure to open returns null, so every such failure reads as locked.
                true // the input desktop can't be opened: treated as locked
            } else {
                // The handle is only probed, so it is closed at once to avoid leaking it.
                u.CloseDesktop(desk)
                false
            }
        }.getOrDefault(false)
    }
}
