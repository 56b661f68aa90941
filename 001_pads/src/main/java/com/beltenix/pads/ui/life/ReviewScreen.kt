/*
 * Edits one season review: four free-text answers and a line per life area. These are held in
 * saveable state, so a draft survives recreation of the screen. A LaunchedEffect keyed on id loads
 * the stored review, fills the fields only on the first load, and records the review in existing.
 * existing drives the title and whether Delete shows. Save and Delete run as tasks in a coroutine
 * scope remembered by this screen.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.db.SeasonReviewEntity
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.SeasonReview
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/** Keeps half-written area lines while the screen is away, in the review's own draft form. */
private val areaLinesSaver = Saver<MutableState<Map<LifeArea, String>>, String>(
    save = { SeasonReview.encodeDraft(it.value) },
    restore = { mutableStateOf(SeasonReview.decodeAreas(it)) },
)

/** One season review; id 0 starts a new one, labelled by this month. */
@Composable
fun ReviewScreen(id: Long, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // existing uses plain remember, not rememberSaveable. After recreation it is null until the
    // effect loads the review again.
    val existing = remember(id) { mutableStateOf<SeasonReviewEntity?>(null) }
    val wentWell = rememberSaveable(id) { mutableStateOf("") }
    val learned = rememberSaveable(id) { mutableStateOf("") }
    val carry = rememberSaveable(id) { mutableStateOf("") }
    val setDown = rememberSaveable(id) { mutableStateOf("") }
    val areaLines = rememberSaveable(id, saver = areaLinesSaver) { mutableStateOf(emptyMap()) }
    // Because this flag is saveable, a restored screen sees true and keeps its draft instead of
    // refilling from the store.
    val loaded = rememberSaveable(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        // An id of 0 never queries the store, so existing stays null.
        val r = if (id == 0L) null else container.tools.getReview(id)
        existing.value = r
        // Only the first load fills the fields, so a draft kept while away is not overwritten.
        if (r != null && !loaded.value) {
            wentWell.value = r.wentWell
            learned.value = r.learned
            carry.value = r.carryForward
            setDown.value = r.setDown
            areaLines.value = SeasonReview.decodeAreas(r.areaLines)
        }
        // The flag is set even when no review was found, so a later load can't overwrite what was
        // typed.
        loaded.value = true
    }
    // For a new review, or until loading ends, the title is built from today. Once a stored review
    // arrives, its own label replaces it.
    val label = existing.value?.label ?: SeasonReview.label(LocalDays.today())
    ScreenFrame(label, actions.back) {
        item {
            PadsCard(padding = Space.s4) {
                PadsField(wentWell, SeasonReview.WENT_WELL)
                PadsField(learned, SeasonReview.LEARNED)
                PadsField(carry, SeasonReview.CARRY_FORWARD)
                PadsField(setDown, SeasonReview.SET_DOWN)
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                Text("A line for each area", style = MaterialTheme.typography.titleLarge, color = c.ink)
                LifeArea.entries.forEach { a ->
                    OutlinedTextField(
                        value = areaLines.value[a].orEmpty(),
                        onValueChange = { areaLines.value = areaLines.value + (a to it) },
                        label = { Text(a.title) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                PrimaryButton("Save", {
                    scope.launch {
                        // The label passed is the one on screen, so a new review is saved under
                        // this month's label.
                        ReviewSaveTask(container, label, areaLines.value, actions, existing, wentWell, learned, carry, setDown)()
                    }
                })
                // Delete shows only once a stored review has been loaded.
                existing.value?.let { r -> QuietButton("Delete", { scope.launch { ReviewDeleteTask(container, r, actions)() } }) }
            }
        }
    }
}
