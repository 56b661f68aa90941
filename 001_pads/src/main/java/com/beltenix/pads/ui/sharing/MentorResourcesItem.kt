/*
 * Shows a row that opens the mentor resources screen by navigating to
 * SharingRoutes.MENTOR_RESOURCES through actions.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.runtime.Composable

import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.ChoiceRow

@Composable
internal fun ResourcesRow(actions: AppActions) {
    // The title and supporting text are fixed, so the row looks the same in every state.
    ChoiceRow(
        title = "Mentor resources",
        onClick = { actions.navigate(SharingRoutes.MENTOR_RESOURCES) },
        leading = Icons.AutoMirrored.Rounded.MenuBook,
        supporting = "Short guides on supporting someone well"
    )
}
