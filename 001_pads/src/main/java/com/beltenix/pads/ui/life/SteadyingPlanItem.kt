/*
 * Shows the steadying plan card for a possibly absent plan. Its edit callback only raises the
 * editingPlan flag, leaving the editor to whatever observes that state.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.SteadyingPlanEntity

/** Steadying plan card; editing opens the plan editor. */
internal class SteadyingPlanItem(
    private val plan: State<SteadyingPlanEntity?>,
    private val editingPlan: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // A null plan is passed through as is, so the card handles the no-plan case.
        plan.value.let { plan ->
            val onEdit =
                remember {
                    {
                        editingPlan.value = true
                    }
                }
            SteadyingPlanCard(
                plan = plan,
                onEdit = onEdit,
            )
        }
    }

}
