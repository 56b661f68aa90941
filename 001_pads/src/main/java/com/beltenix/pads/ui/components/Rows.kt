/*
 * Two list-row composables built on one recipe. Each is a full-width Row at least Space.tapComfort
 * tall, clipped to the small shape and made clickable, with a weighted text column that pushes an
 * auto-mirrored chevron to the end. ChoiceRow may lead with a primary-tinted icon and pads on both
 * axes. ToolRow always leads with an icon on a round tile in the caller's colour and pads only
 * vertically. Every icon has a null content description, so the title text is what names the row.
 */
package com.beltenix.pads.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** A tappable row leading somewhere: an optional icon, a title, a line under it and a chevron. */
@Composable
fun ChoiceRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: ImageVector? = null,
    supporting: String? = null,
) {
    val colors = PadsTheme.colors
    // Modifier order matters here. clip comes before clickable, so the press ripple keeps the
    // rounded shape. padding comes after clickable, so the padded margin is part of the tap
    // target.
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = Space.tapComfort)
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        if (leading != null) Icon(leading, contentDescription = null, tint = colors.primary)
        // weight(1f) gives the text all the width left over after the icons, so a long title wraps
        // instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = colors.ink)
            if (supporting != null) Text(supporting, style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = colors.inkMuted)
    }
}

/** A tool's row: its icon on a round tinted tile, a title and a subtitle. */
@Composable
fun ToolRow(
    icon: ImageVector,
    iconContainer: Color,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = PadsTheme.colors
    // There is no horizontal padding, so the icon tile lines up with the edge of the surrounding
    // content.
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = Space.tapComfort)
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        // The tile is Space.s7 minus Space.s2 across. It is clipped to a circle before the
        // background is drawn, so the fill comes out round.
        Box(Modifier.size(Space.s7 - Space.s2).clip(CircleShape).background(iconContainer), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = colors.ink)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = colors.ink)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = colors.inkMuted)
    }
}
