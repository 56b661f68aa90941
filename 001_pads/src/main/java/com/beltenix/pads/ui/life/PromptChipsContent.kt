/*
 * Emits one chip per prompt of the area, in list order. Tapping a chip writes its text into the
 * shared prompt state.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.components.PadsChip

@OptIn(ExperimentalLayoutApi::class)
internal class PromptChipsContent(
    private val area: LifeArea,
    private val prompt: MutableState<String?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        area.prompts.forEach { p ->
            val onClick = remember(p) { { prompt.value = p } }

            PadsChip(
                label = p,
                onClick = onClick,
            )
        }
    }

}
