/*
 * Shared shell pieces: a top bar over a lazy list, a modal bottom sheet, a back-key hook and a
 * text field bound to a MutableState. PadsSheet routes keyboard back keys and the sheet's own
 * dismiss request to the same onDismiss. CloseOnBackKey pushes a handler onto BackKeys when it
 * enters composition and removes it when it leaves, so the handler lasts only as long as the UI
 * that registered it.
 */
package com.beltenix.pads.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.beltenix.pads.desktop.ui.BackKeys
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * The frame the screens share: a top bar (a back arrow when [back] is given, and [topActions],
 * such as the talk button, at its end) over a padded lazy list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenFrame(
    title: String,
    back: (() -> Unit)?,
    topActions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    val c = PadsTheme.colors
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title, style = MaterialTheme.typography.titleLarge, color = c.ink) },
            navigationIcon = {
                if (back != null) {
                    // A null back leaves the navigation slot empty, so no arrow is drawn.
                    IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = c.ink) }
                }
            },
            actions = topActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = c.surface),
        )
        // The list is measured after the bar inside the Column, so fillMaxSize takes only the
        // height left below it. Callers fill it with item and items.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
            content = content,
        )
    }
}

/**
 * A bottom sheet with a title over a scrolling, spaced column; dismissing it, or the back key while
 * it is open, calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PadsSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = PadsTheme.colors
    CloseOnBackKey(onDismiss)
    // skipPartiallyExpanded opens the sheet at full height instead of stopping at the half-height
    // state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surfaceRaised,
        contentColor = c.ink,
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content. There is
        // no top padding, so the title starts right under the sheet's drag handle.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(start = Space.s5, end = Space.s5, bottom = Space.s5),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = c.ink)
            content()
        }
    }
}

/** While this is shown, the back key (Esc, Alt+←) calls [onClose] instead of leaving the screen. */
@Composable
internal fun CloseOnBackKey(onClose: () -> Unit) {
    // Keyed on Unit, so the handler is registered once per entry into composition. close is held
    // in a val so the same lambda object is pushed and later removed. It keeps calling the onClose
    // from that first composition.
    DisposableEffect(Unit) {
        val close = { onClose(); true }
        BackKeys.push(close)
        onDispose { BackKeys.remove(close) }
    }
}

/** A labelled text field bound to [state]. */
@Composable
internal fun PadsField(state: MutableState<String>, label: String, placeholder: String? = null, singleLine: Boolean = false) {
    // Every change is written straight into the caller's state, so the caller owns the text and
    // can read or reset it at any time.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}
