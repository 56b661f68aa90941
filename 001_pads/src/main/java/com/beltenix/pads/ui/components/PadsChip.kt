/*
 * Wraps Material's FilterChip in the app palette. An unselected chip has a raised surface with ink
 * text and a lineStrong outline; a selected one has a primary fill with onPrimary text.
 */
package com.beltenix.pads.ui.components

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.beltenix.pads.ui.theme.PadsTheme

/** A choice chip: filled in the primary tint when [selected], outlined otherwise. */
@Composable
fun PadsChip(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = PadsTheme.colors
    // The border is always built as enabled, and its selected colour equals the selected fill, so
    // a chosen chip reads as one solid shape. onClick comes after a defaulted parameter, so
    // callers pass it either third by position, as the check-in card does, or by name, as the
    // three card does.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelLarge) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceRaised,
            labelColor = colors.ink,
            selectedContainerColor = colors.primary,
            selectedLabelColor = colors.onPrimary,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = colors.lineStrong,
            selectedBorderColor = colors.primary,
        ),
    )
}
