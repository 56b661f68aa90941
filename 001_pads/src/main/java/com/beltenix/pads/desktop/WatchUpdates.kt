package com.beltenix.pads.desktop

import androidx.compose.runtime.State

import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.ui.DesktopPlatformUi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The open container's sharing news, for a tray ping each. With no container (just locked)
 * there is nothing to watch, and text PADS copied is taken off the clipboard.
 */
internal fun watchUpdates(platformUi: DesktopPlatformUi, open: State<AppContainer?>, app: DesktopApp): Flow<Int> {
    val container = open.value
    if (container == null) platformUi.clearClipboardIfOurs()
    return container?.sharingNews ?: emptyFlow()
}
