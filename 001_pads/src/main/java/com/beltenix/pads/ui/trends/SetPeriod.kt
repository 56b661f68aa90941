/*
 * Callable click handler that sets the view model's period to one fixed choice.
 */
package com.beltenix.pads.ui.trends

import com.beltenix.pads.domain.TrendPeriod

internal class SetPeriod(private val vm: TrendsViewModel, private val p: TrendPeriod) : () -> Unit {
    override fun invoke() {
        vm.period.value = p
    }
}
