/*
 * Lays out the area's prompt chips in a wrapping row inside a lazy list item. Chip creation is
 * delegated to PromptChipsContent.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.theme.Space

/** Prompt chips for the area; tapping one selects it as the prompt. */
internal class PromptChipsItem(
    private val area: LifeArea,
    private val prompt: MutableState<String?>,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        // Space.s2 gaps apply both between chips on a line and between wrapped lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            content = { PromptChipsContent(area, prompt).run { invoke() } },
        )
    }

}
