package com.beltenix.pads.desktop.ui

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * Thin wrappers over the AWT [FileDialog] for the desktop build, naming the
 * save-vs-open direction at the call site.
 */
internal object FileDialogs {
    /**
     * A native save dialog pre-filled with [suggestedName]. Returns the exact [File]
     * the user picked, or null if they cancelled.
     */
    fun save(title: String, suggestedName: String): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
        d.file = suggestedName
        // The dialog is modal, so this blocks until the user picks or cancels.
        d.isVisible = true
        // files is empty on cancel, giving null.
        val picked = d.files.firstOrNull()
        d.dispose()
        return picked
    }

    /**
     * A native open dialog. Returns the picked [File], or null if the user cancelled
     * or the pick is not a regular file.
     */
    fun open(title: String, pattern: String?): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        if (pattern != null) {
            d.file = pattern
            // Windows filters by the pattern in the name field; the Linux dialogs need a filter.
            d.filenameFilter = FilenameFilter { _, name ->
                pattern.split(';').any { name.endsWith(it.removePrefix("*"), ignoreCase = true) }
            }
        }
        d.isVisible = true
        // Directories and paths that do not exist are rejected here as null.
        val picked = d.files.firstOrNull()?.takeIf { it.isFile }
        d.dispose()
        return picked
    }
}
