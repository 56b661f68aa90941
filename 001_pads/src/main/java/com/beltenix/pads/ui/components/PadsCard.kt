/*
 * Two small themed building blocks: a full-width card that lays its content out as a spaced
 * column, and a badge that maps a BadgeKind to a fixed label. Both take colours from
 * PadsTheme.colors and shapes and type from MaterialTheme, so they follow whichever theme is in
 * scope.
 */
package com.beltenix.pads.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** A raised, outlined card whose content is laid out as a spaced column. */
@Composable
fun PadsCard(
    modifier: Modifier = Modifier,
    padding: Dp = Space.s5,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = PadsTheme.colors
    // fillMaxWidth is applied after the caller's modifier, so a card always stretches across its
    // parent. The hairline border is a quarter of Space.s1.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceRaised,
        contentColor = colors.ink,
        border = BorderStroke(Space.s1 / 4, colors.line),
    ) {
        // Children sit Space.s3 apart. The inner padding defaults to Space.s5, and callers such as
        // the Anchors and Area screens pass Space.s4.
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(Space.s3), content = content)
    }
}

/** A small label saying where something lives: private to you, or kept on this computer. */
@Composable
fun PadsBadge(kind: BadgeKind) {
    val colors = PadsTheme.colors
    // This is an exhaustive when used as an expression, so a new BadgeKind will not compile until
    // it gets a label here.
    val text = when (kind) {
        BadgeKind.PRIVATE -> "Private"
        BadgeKind.ON_DEVICE -> "On this computer"
    }
    Surface(shape = MaterialTheme.shapes.small, color = colors.harbourSoft, contentColor = colors.ink) {
        Text(
            text,
            Modifier.padding(horizontal = Space.s2, vertical = Space.s1 / 2),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
