package com.beltenix.pads.ui.toolbox

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beltenix.pads.domain.Guide
import com.beltenix.pads.domain.Guides
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme

/** One built-in guide, found by its id; an id no guide has gets a message and a way back. */
@Composable
fun GuideScreen(id: String, actions: AppActions) {
    val guide = remember(id) { Guides.byId(id) }
    ScreenFrame(guide?.category ?: "Guide", back = actions.back) {
        item { if (guide != null) GuideBody(guide) else GuideMissing(actions) }
    }
}

/**
 * A guide's text: its title, reading time, summary, the paragraphs under it and a book to read
 * further. Pack guides and the mentor guides (ui.sharing) are shown through it too.
 */
@Composable
internal fun GuideBody(guide: Guide) {
    val c = PadsTheme.colors
    PadsCard {
        Text(guide.title, style = MaterialTheme.typography.headlineSmall, color = c.ink)
        Text("${guide.minutes} min read", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
        Text(guide.summary, style = MaterialTheme.typography.bodyLarge, color = c.ink)
        guide.more.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.ink) }
        guide.furtherReading?.let {
            Text("To read further: $it", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
        }
    }
}

/** Shown in place of a guide that isn't there (an unknown id, or a pack since removed). */
@Composable
internal fun GuideMissing(actions: AppActions) {
    val c = PadsTheme.colors
    PadsCard {
        Text("This guide isn't in your toolbox.", style = MaterialTheme.typography.bodyLarge, color = c.ink)
        QuietButton("Back", actions.back)
    }
}
