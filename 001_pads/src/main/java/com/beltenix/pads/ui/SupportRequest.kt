package com.beltenix.pads.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf

/** A contact and, optionally, the index of one of its messages. */
data class SupportRequest(
    val contactId: Long?,
    val messageIndex: Int?,
)

/**
 * The talk request waiting for the Help screen: [AppActions.talk] sets it and opens Help, which
 * reads it. Provided by the shell for the open vault, so locking forgets it.
 */
val LocalSupportRequest = staticCompositionLocalOf<MutableState<SupportRequest?>> {
    error("SupportRequest is not provided")
}
