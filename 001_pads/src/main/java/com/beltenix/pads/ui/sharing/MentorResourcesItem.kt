package com.beltenix.pads.ui.sharing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.runtime.Composable

import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.ChoiceRow

@Composable
internal fun ResourcesRow(actions: AppActions) {
    // The route string must match the name of the mentor resources destination.
    ChoiceRow(
        title = "Mentor resources",
        onClick = { actions.navigate("mentor-resources") },
        leading = Icons.AutoMirrored.Rounded.MenuBook,
        supporting = "Short guides on supporting someone well"
    )
}
