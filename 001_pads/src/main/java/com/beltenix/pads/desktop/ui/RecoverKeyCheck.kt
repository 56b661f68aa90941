package com.beltenix.pads.desktop.ui

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.domain.RecoveryPhrase

/** Puts the phrase through the recovery check. Any failure returns null. */
suspend fun recoverKeyCheck(app: DesktopApp, parsed: RecoveryPhrase.ParseResult): ByteArray? =
    runCatching { app.pin.recover((parsed as RecoveryPhrase.ParseResult.Ok).phrase) }.getOrNull()
