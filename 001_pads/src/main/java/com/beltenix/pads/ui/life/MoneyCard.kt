/*
 * Shows the current month's money picture as a card. It lists only the fields that hold text, or a
 * short invitation when there is no entry, with buttons to edit it and to see past months.
 * MONEY_LABELS and fields() pair headings with values by position, and the sheets use the same
 * pairing.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.data.db.MoneyPictureEntity
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** Headings of a month's five fields, in [fields] order; shared with the editor and history. */
internal val MONEY_LABELS = listOf("Coming in", "Going out", "What I owe", "Saving for", "One next step")

/**
 * This order must match MONEY_LABELS and the five positional arguments the editor passes to
 * saveMoney.
 */
internal fun MoneyPictureEntity.fields() = listOf(comingIn, goingOut, owed, savingFor, nextStep)

/** This month's money picture, or an invitation; and a way to the earlier months. */
@Composable
internal fun MoneyCard(
    currentMonth: MoneyPictureEntity?,
    pastMonthsCount: Int,
    onEdit: () -> Unit,
    onShowHistory: () -> Unit,
) {
    val c = PadsTheme.colors
    PadsCard(padding = Space.s4) {
        Text("Money picture", style = MaterialTheme.typography.titleLarge, color = c.ink)
        if (currentMonth == null) {
            Text(
                "One private note a month: roughly what comes in, what goes out, what you owe. " +
                    "Rough numbers are fine.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
        } else {
            // zip pairs each heading with its value by index, and blank values are skipped.
            MONEY_LABELS.zip(currentMonth.fields()).forEach { (label, text) ->
                if (text.isNotBlank()) LabelledLine(label, text)
            }
        }
        Row {
            QuietButton(if (currentMonth == null) "Fill in this month" else "Update", onEdit)
            // The history button shows only when at least one past month exists.
            if (pastMonthsCount > 0) QuietButton(earlier(pastMonthsCount, "month"), onShowHistory)
        }
    }
}
