/*
 * Builds the Toolbox tab from three collected flows: the content-pack guides meant for the
 * toolbox, the installed packs and the kept files. It merges their categories behind the built-in
 * ones and draws one card per category. Each card lists built-in guides, then pack guides, then
 * files, and each row opens its own route. Adding a file asks for a path, then imports it in a
 * coroutine under the category chosen at the moment of the tap. Adding a pack goes through
 * addPack, which refuses files that are too large before any parsing. The reasons a pack was
 * refused stay visible until a later pack is added successfully.
 */
package com.beltenix.pads.ui.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.PackRepository
import com.beltenix.pads.desktop.ui.FileDialogs
import com.beltenix.pads.domain.ContentPacks
import com.beltenix.pads.domain.Guides
import com.beltenix.pads.domain.PackParseResult
import com.beltenix.pads.domain.ResourceKind
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.components.ToolRow
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Toolbox tab: per category, the built-in guides, the guides from content packs and the files
 * kept here; then adding a file, and adding or removing content packs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolboxScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // Only guides for the toolbox audience are collected. Remembering the flow keeps one
    // collection alive across recompositions.
    val packGuides = remember { container.packs.guides(ContentPacks.AUDIENCE_TOOLBOX) }.collectAsState(emptyList())
    val packs = remember { container.packs.packs }.collectAsState(emptyList())
    val files = remember { container.toolbox.resources }.collectAsState(emptyList())
    // The file's category can be set only from the built-in list, so new files never create a
    // category.
    val fileCategory = remember { mutableStateOf(Guides.categories.first()) }
    // Why the last pack was refused; cleared when one is added.
    val problems = remember { mutableStateOf<List<String>>(emptyList()) }
    // Packs and older files may name categories the built-in list doesn't have; they follow it.
    val categories = (Guides.categories + packGuides.value.map { it.category } + files.value.map { it.category }).distinct()

    ScreenFrame("Toolbox", back = null) {
        items(categories) { category ->
            PadsCard(padding = Space.s4) {
                Text(category, style = MaterialTheme.typography.titleMedium, color = c.ink)
                Guides.all.filter { it.category == category }.forEach { g ->
                    ToolRow(Icons.AutoMirrored.Rounded.MenuBook, c.skySoft, g.title, "${g.minutes} min read", {
                        actions.navigate(Routes.guide(g.id))
                    })
                }
                packGuides.value.filter { it.category == category }.forEach { g ->
                    val from = packs.value.find { it.id == g.packId }?.title
                    ToolRow(Icons.Rounded.Extension, c.sandSoft, g.title, listOfNotNull("${g.minutes} min read", from).joinToString(" · "), {
                        actions.navigate(Routes.packGuide(g.id))
                    })
                }
                files.value.filter { it.category == category }.forEach { f ->
                    val pdf = f.kind == ResourceKind.PDF.name
                    ToolRow(if (pdf) Icons.Rounded.PictureAsPdf else Icons.Rounded.Headphones, c.harbourSoft, f.title, if (pdf) "PDF" else "Recording", {
                        actions.navigate(Routes.resource(f.id))
                    })
                }
            }
        }
        item {
            PadsCard {
                Text("Add a file", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "Keep a PDF or a recording (MP3 or WAV) here. It's locked on this computer and opens only in PADS. Choose where it goes:",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Guides.categories.forEach { cat -> PadsChip(cat, fileCategory.value == cat, { fileCategory.value = cat }) }
                }
                PrimaryButton("Choose a file", {
                    // The category is read before the dialog opens, so the file goes where the
                    // chip pointed at the moment of the tap.
                    val category = fileCategory.value
                    val file = FileDialogs.open("Add a PDF or recording", "*.pdf;*.mp3;*.wav")
                    // When the dialog returns null, no coroutine is started and nothing is
                    // imported.
                    if (file != null) scope.launch {
                        // A failure's own message is toasted when it has one. Otherwise a generic
                        // line is shown.
                        container.toolbox.import(PickedDocument(file), category)
                            .onSuccess { actions.toast("Added to $category.") }
                            .onFailure { actions.toast(it.message ?: "PADS couldn't keep that file.") }
                    }
                }, icon = Icons.Rounded.UploadFile)
            }
        }
        item {
            PadsCard {
                Text("Content packs", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "A content pack is a .${ContentPacks.EXTENSION} file of guides someone has written. Its guides join the lists above.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                packs.value.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.title, style = MaterialTheme.typography.titleSmall, color = c.ink)
                            Text("By ${p.author}", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                        }
                        QuietButton("Remove", {
                            // The pack is removed straight away, with no confirmation step, and
                            // the toast follows once remove returns.
                            scope.launch {
                                container.packs.remove(p.id)
                                actions.toast("Removed ${p.title}.")
                            }
                        })
                    }
                }
                SecondaryButton("Add a content pack", {
                    val file = FileDialogs.open("Add a content pack", "*.${ContentPacks.EXTENSION}")
                    if (file != null) scope.launch {
                        // Ok clears any earlier reasons, and Problems replaces them. A cancelled
                        // dialog leaves the previous list unchanged.
                        when (val result = addPack(container.packs, file)) {
                            is PackParseResult.Ok -> {
                                problems.value = emptyList()
                                actions.toast("Added ${result.pack.title}.")
                            }
                            is PackParseResult.Problems -> problems.value = result.problems
                        }
                    }
                }, leading = Icons.Rounded.Add)
                // The list stays until a successful add empties it, even after the refused file is
                // forgotten.
                if (problems.value.isNotEmpty()) {
                    Text("That pack wasn't added:", style = MaterialTheme.typography.titleSmall, color = c.danger)
                    problems.value.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium, color = c.ink) }
                }
            }
        }
    }
}

/** Reads the content pack in [file] and installs it; a file over [ContentPacks.MAX_BYTES] is refused unread. */
internal suspend fun addPack(packs: PackRepository, file: File): PackParseResult {
    // A null from readText is handled here as one fixed problem, so an oversized file never
    // reaches parsing.
    val text = PickedDocument(file).readText(ContentPacks.MAX_BYTES)
        ?: return PackParseResult.Problems(listOf("This file is too large to be a content pack."))
    // Parsing, checking and installing are all left to packs.add, whose result is returned as it
    // comes.
    return packs.add(text)
}
