/*
 * A function object that maps any item to null, ignoring its argument.
 */
package com.beltenix.pads.ui.sharing

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
