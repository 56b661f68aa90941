/*
 * A back callback that does nothing when invoked and returns Unit.
 */
package com.beltenix.pads.desktop.ui

internal object EmptyBackHandler : () -> Unit {
    override fun invoke() = Unit
}
