package com.beltenix.pads.ui.toolbox

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beltenix.pads.data.PackRepository
import com.beltenix.pads.data.db.ContentPackEntity
import com.beltenix.pads.domain.Guide
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme

/** One guide from an installed content pack, with the pack's title and author under it. */
@Composable
fun PackGuideScreen(id: Long, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val guide = remember(id) { mutableStateOf<Pair<Guide, ContentPackEntity?>?>(null) }
    // Until the guide has loaded, neither it nor the missing message shows.
    val loaded = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        guide.value = loadPackGuide(container.packs, id)
        loaded.value = true
    }
    ScreenFrame(guide.value?.first?.category ?: "Guide", back = actions.back) {
        val found = guide.value
        when {
            !loaded.value -> Unit
            found == null -> item { GuideMissing(actions) }
            else -> {
                item { GuideBody(found.first) }
                found.second?.let { pack ->
                    item {
                        Text(
                            "From ${pack.title}, by ${pack.author}",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.inkMuted,
                        )
                    }
                }
            }
        }
    }
}

/** The pack guide [id] as a guide, with the pack it came from; null when it's gone. */
internal suspend fun loadPackGuide(packs: PackRepository, id: Long): Pair<Guide, ContentPackEntity?>? {
    val g = packs.guide(id) ?: return null
    val guide = Guide(
        id = g.id.toString(),
        category = g.category,
        title = g.title,
        minutes = g.minutes,
        summary = g.summary,
        more = PackRepository.paragraphs(g.more),
        // Stored as an empty string when the pack gave none.
        furtherReading = g.furtherReading.ifEmpty { null },
    )
    return guide to packs.pack(g.packId)
}
