package com.beltenix.pads.ui.settings

import com.beltenix.pads.data.sync.ClaimedDevice
import com.beltenix.pads.data.sync.LinkOffer

/**
 * The current step of linking another device.
 */
internal sealed interface LinkStep {
    /** Nothing in progress. */
    data object None : LinkStep

    /** The link code is being entered. */
    data object EnterCode : LinkStep

    /** A claimed device waits for confirmation. */
    data class Confirm(val device: ClaimedDevice) : LinkStep

    /** A link offer is being shown. */
    data class Showing(val offer: LinkOffer) : LinkStep
}
