/*
 * Edits the single what-matters record: a statement, ToolLimits.VALUES value fields and a set of
 * roles. On first composition the screen reads the stored row once from the whatMatters flow and
 * copies it into local state. From then on that state is the draft, and Save hands all of it to
 * saveWhatMatters. Roles are picked from chips that show the suggestions together with any saved
 * or added roles, plus a free-text field for new ones.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.ROLE_SUGGESTIONS
import com.beltenix.pads.domain.ToolLimits
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** A statement, up to four values and the roles held; saved as one private row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WhatMattersScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val statement = remember { mutableStateOf("") }
    // There is one state per value slot, fixed at ToolLimits.VALUES. The save call below reads
    // slots 0 to 3 by index.
    val values = remember { List(ToolLimits.VALUES) { mutableStateOf("") } }
    val roles = remember { mutableStateOf(emptySet<String>()) }
    val otherRole = remember { mutableStateOf("") }
    // Filled once from the stored row; after that the fields are this screen's.
    LaunchedEffect(Unit) {
        // first() takes only the current stored row and stops listening, so later store changes
        // can't overwrite edits. A null row leaves every field empty.
        container.tools.whatMatters.first()?.let { w ->
            statement.value = w.statement
            // The stored values are split into lines and cut to the slot count. For example, three
            // stored lines fill slots 0 to 2 and leave the fourth empty.
            CatchUp.splitLines(w.valueWords).take(ToolLimits.VALUES).forEachIndexed { i, v -> values[i].value = v }
            // Roles are kept as a set, so a role stored twice shows once.
            roles.value = CatchUp.splitLines(w.roles).toSet()
        }
    }
    ScreenFrame("What matters", actions.back) {
        item {
            Text(
                "What you want your life to stand for, in your own words. Come back to it when a choice is hard.",
                style = MaterialTheme.typography.bodyLarge,
                color = c.inkMuted,
            )
        }
        item { PadsCard(padding = Space.s4) { PadsField(statement, "In a sentence or two") } }
        item {
            PadsCard(padding = Space.s4) {
                Text("Values", style = MaterialTheme.typography.titleLarge, color = c.ink)
                values.forEachIndexed { i, v -> PadsField(v, "Value ${i + 1}", singleLine = true) }
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                Text("Roles I hold", style = MaterialTheme.typography.titleLarge, color = c.ink)
                // The suggestions are not a closed list: roles written in earlier show beside them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    (ROLE_SUGGESTIONS + roles.value).distinct().forEach { r ->
                        PadsChip(r, r in roles.value, { roles.value = if (r in roles.value) roles.value - r else roles.value + r })
                    }
                }
                PadsField(otherRole, "Another role", singleLine = true)
                QuietButton("Add role", {
                    // The text is trimmed before it is added. Adding a role already in the set
                    // changes nothing, and any new role gets a chip through the distinct list
                    // above.
                    roles.value = roles.value + otherRole.value.trim()
                    otherRole.value = ""
                }, enabled = otherRole.value.isNotBlank())
            }
        }
        item {
            PrimaryButton("Save", {
                scope.launch {
                    // The roles are passed as a value, but the statement and the four value slots
                    // are passed as their state holders.
                    saveWhatMatters(container, roles.value, actions, statement, values[0], values[1], values[2], values[3])
                }
            }, Modifier.fillMaxWidth())
        }
    }
}
