/*
 * Lays out a wrapping row of chips, an All chip plus one per life area. Each chip reads and writes
 * one shared nullable filter state, where null means no area is chosen, and the same spacing
 * applies in both directions.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.theme.Space

/** Chips that filter by life area; tapping the selected area clears the filter. */
internal class WordsFilters(private val filter: MutableState<LifeArea?>) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(item: LazyItemScope) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // All shows as selected exactly when the filter is null, and tapping it always resets
            // the filter to null.
            PadsChip(
                label = "All",
                selected = filter.value == null,
                onClick = remember { { filter.value = null } },
            )
            // An area chip toggles its value. With area A selected, tapping A gives null and
            // tapping B gives B. The lambda is remembered per area so each chip keeps its own.
            LifeArea.entries.forEach { area ->
                PadsChip(
                    label = area.title,
                    selected = filter.value == area,
                    onClick = remember(area) {
                        { filter.value = if (filter.value == area) null else area }
                    },
                )
            }
        }
    }
}
