/*
 * Pairs the stored phone id with the computer name suffixed " (Windows)".
 */
package com.beltenix.pads

internal suspend fun phoneAndComputerName(appContainer: AppContainer): Pair<String, String> =
    appContainer.settings.phoneId() to "${appContainer.computerName} (Windows)"
