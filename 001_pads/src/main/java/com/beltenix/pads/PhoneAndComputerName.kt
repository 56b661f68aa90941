package com.beltenix.pads

/**
 * A computer name "DESK" becomes "DESK (Windows)" and is paired with the stored phone id.
 */
internal suspend fun phoneAndComputerName(it: AppContainer): Pair<String, String> =
    it.settings.phoneId() to "${it.computerName} (Windows)"
