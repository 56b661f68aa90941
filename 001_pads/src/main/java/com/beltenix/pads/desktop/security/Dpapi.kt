package com.beltenix.pads.desktop.security

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util

/**
 * Windows DPAPI.
 *
 * DPAPI seals bytes to this user on this machine. Where it is not available (anything but
 * Windows) the bytes pass through unchanged.
 */
object Dpapi {
    // Entropy bound to the app, not the user.
    private val entropy = "PADS-v1".toByteArray()

    /**
     * Checked on every call. A blob written on Windows is DPAPI-wrapped and one written elsewhere
     * is not, so a blob opens only on the same kind of platform that wrote it.
     */
    val available: Boolean get() = Platform.isWindows()

    /** Seals [plain] to this Windows user. Without DPAPI the bytes pass through. */
    fun protect(plain: ByteArray): ByteArray =
        if (available) Crypt32Util.cryptProtectData(plain, entropy, 0, "PADS", null) else plain

    /** Opens what [protect] sealed for this user. Without DPAPI nothing was sealed, so nothing is opened. */
    fun unprotect(sealed: ByteArray): ByteArray =
        if (available) Crypt32Util.cryptUnprotectData(sealed, entropy, 0, null) else sealed
}
