package com.beltenix.pads.ui

import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.SupportLinks
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.net.URI

/**
 * Desktop (JVM) [PlatformUi]: the system clipboard stands in for a share sheet, and
 * `java.awt.Desktop` opens links in the system browser. Clipboard failures are
 * swallowed; a JVM without a reachable browser makes [openUrl] return false.
 */
class DesktopPlatformUi(
    private val onNotificationCleared: () -> Unit = {},
) : PlatformUi {
    override val deviceWord: String = "computer"

    // Remembers whatever was last handed to [copyText] so [clearClipboardIfOurs] can
    // later remove only its own data.
    @Volatile private var lastCopied: String? = null

    override fun copyText(label: String, text: String) {
        // Recorded even when the copy failed. In that case a later clear finds different content
        // and leaves it alone.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
        lastCopied = text
    }

    /**
     * Writes an empty string only if the clipboard still holds exactly what was last
     * copied here. Idempotent: a second call finds nothing remembered and does nothing.
     */
    fun clearClipboardIfOurs() {
        val ours = lastCopied ?: return
        runCatching {
            val cb = Toolkit.getDefaultToolkit().systemClipboard
            // Non-text content yields null, which never matches, so it is kept.
            val now = cb.getData(DataFlavor.stringFlavor) as? String
            // Text copied by another program since then is left untouched.
            if (now == ours) cb.setContents(StringSelection(""), null)
        }
        // Forgotten even if reading the clipboard threw, so a failed clear is not retried.
        lastCopied = null
    }

    /** No share sheet on desktop: the text is copied and false is returned. */
    override fun shareText(text: String): Boolean {
        copyText("PADS", text)
        return false
    }

    override fun openUrl(url: String): Boolean = runCatching {
        // A failed check, a malformed URI or a failed browse all end as false.
        check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) { "No browser" }
        Desktop.getDesktop().browse(URI(url))
    }.isSuccess

    override fun handOff(contact: ContactEntity, app: ContactApp, message: String): Boolean = when (app) {
        // A blank WhatsApp number returns false without opening anything.
        ContactApp.WHATSAPP ->
            contact.whatsapp.takeIf { it.isNotBlank() }?.let { openUrl(SupportLinks.whatsAppUrl(it, message)) }
                ?: false
        ContactApp.SIGNAL -> {
            // A null URL still copies the message but returns false without opening a browser.
            val url = SupportLinks.signalUrl(contact.signal)
            // The message is put on the clipboard for the user to paste.
            copyText("PADS message", message)
            url != null && openUrl(url)
        }
        ContactApp.PHONE -> {
            // When both are blank, the blank number is still passed through.
            val number = contact.phone.ifBlank { contact.whatsapp }
            openUrl(SupportLinks.telUri(number))
        }
    }

    /** Forwards to the callback given at construction. */
    override fun clearSharingNotification() = onNotificationCleared()
}
