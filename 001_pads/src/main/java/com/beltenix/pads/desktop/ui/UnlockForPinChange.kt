/*
 * Returns the vault's unlock outcome unchanged, on the caller's own dispatcher.
 */
package com.beltenix.pads.desktop.ui

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.security.PinVault

internal suspend fun unlockForPinChange(app: DesktopApp, pin: String): PinVault.Unlock =
    app.pin.unlock(pin)
