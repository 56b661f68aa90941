/*
 * Supplies the app's button variants. They take their colours from PadsTheme and a minimum height
 * of Space.tapMin, except a compact QuietButton. PrimaryButton is a filled Button, SecondaryButton
 * an outlined one, and QuietButton and TalkButton are text buttons. PrimaryButton, SecondaryButton
 * and TalkButton use ButtonLabel for the optional icon and the text, while QuietButton shows text
 * alone.
 */
package com.beltenix.pads.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** The main action of a screen or card. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val colors = PadsTheme.colors
    // When disabled, the button switches to the sunken surface with muted ink, so a gated action
    // reads as unavailable.
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Space.tapMin),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
            disabledContainerColor = colors.surfaceSunken,
            disabledContentColor = colors.inkMuted,
        ),
    ) {
        ButtonLabel(text, icon)
    }
}

/** A second choice beside the main one: outlined. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leading: ImageVector? = null,
) {
    val colors = PadsTheme.colors
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Space.tapMin),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary, disabledContentColor = colors.inkMuted),
    ) {
        ButtonLabel(text, leading)
    }
}

/**
 * A low-key text action. [trailing] sets it at the end of the row it is given; [compact] drops
 * the minimum tap height for use inside dense cards.
 */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailing: Boolean = false,
    compact: Boolean = false,
) {
    val colors = PadsTheme.colors
    // The button is built as a lambda that takes a modifier, so it can receive either the caller's
    // modifier or a bare one inside the trailing Box.
    val button = @Composable { m: Modifier ->
        TextButton(
            onClick = onClick,
            modifier = if (compact) m else m.defaultMinSize(minHeight = Space.tapMin),
            enabled = enabled,
            contentPadding = if (compact) PaddingValues(horizontal = Space.s2, vertical = 0.dp) else ButtonDefaults.TextButtonContentPadding,
            colors = ButtonDefaults.textButtonColors(contentColor = colors.primary, disabledContentColor = colors.inkMuted),
        ) {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
    // When trailing, the caller's modifier goes on a full-width Box that pushes the button to its
    // end, and the button gets a plain Modifier. Otherwise the modifier goes straight on the
    // button.
    if (trailing) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { button(Modifier) }
    } else {
        button(modifier)
    }
}

/** The top-bar way to reach someone: opens the talk-to-someone flow. */
@Composable
fun TalkButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = PadsTheme.colors
    TextButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Space.tapMin),
        colors = ButtonDefaults.textButtonColors(contentColor = colors.primary),
    ) {
        // Always shows the Forum icon before the fixed label.
        ButtonLabel("Talk to someone", Icons.Rounded.Forum)
    }
}

/**
 * Lays out an optional icon and a gap before the label text, centred vertically.
 */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no icon, the label is the text alone, without the spacer.
        if (icon != null) {
            // The icon is sized Space.s4 plus Space.s1. Its contentDescription is null because the
            // text beside it names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(Space.s4 + Space.s1))
            Spacer(Modifier.width(Space.s2))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
