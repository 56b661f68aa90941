package com.beltenix.pads.ui

import com.beltenix.pads.ui.plan.AddType

/**
 * Everything a screen can ask the hosting shell for, without knowing which platform
 * or window it lives in.
 */
class AppActions(
    /** Navigate to [route]. */
    val navigate: (route: String) -> Unit,
    /** Go back. */
    val back: () -> Unit,
    /** Begin talking to [contactId] with the suggested message at [messageIndex]. */
    val talk: (contactId: Long?, messageIndex: Int?) -> Unit,
    /** Add a plan step of [type]. */
    val add: (type: AddType) -> Unit,
    /** Show a short, unobtrusive confirmation [message]. */
    val toast: (message: String) -> Unit,
)
