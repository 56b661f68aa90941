/*
 * Gets the pin vault's backup key for the container's database key, possibly null.
 */
package com.beltenix.pads

import com.beltenix.pads.desktop.security.PinVault

private suspend fun saveBackupKey(pins: PinVault, appContainer: AppContainer): PinVault.BackupKey? {
    return pins.backupKey(appContainer.databaseKey())
}
