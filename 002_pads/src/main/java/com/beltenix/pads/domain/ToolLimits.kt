package com.beltenix.pads.domain

/** Ceilings for the values, anchors and "try next" lists. */
object ToolLimits {

    /** Maximum number of values. */
    const val VALUES = 4

    /** Maximum number of anchors. */
    const val ANCHORS = 4

    /** Maximum number of experiments being tried next. */
    const val TRY_NEXT = 3
}
