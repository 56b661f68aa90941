package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import com.beltenix.pads.desktop.security.PinVault
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

internal const val PIN_LENGTH = 6

/**
 * Six masked digits, one box each, for setup, unlock and PIN changes. Anything but a digit is
 * dropped, so the caller can act when the value reaches six.
 */
@Composable
internal fun PinField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    val colors = PadsTheme.colors
    val focus = remember { FocusRequester() }
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(PIN_LENGTH)) },
        modifier = Modifier.focusRequester(focus),
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        // The digits themselves are never drawn: a dot stands for each.
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                repeat(PIN_LENGTH) { i ->
                    val edge = when {
                        isError -> colors.danger
                        enabled && i == value.length -> colors.focus
                        else -> colors.lineStrong
                    }
                    Box(
                        Modifier.size(Space.s7)
                            .clip(MaterialTheme.shapes.small)
                            .background(if (enabled) colors.surfaceRaised else colors.surfaceSunken)
                            .border(Space.s1 / 2, edge, MaterialTheme.shapes.small),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (i < value.length) Box(Modifier.size(Space.s3).clip(CircleShape).background(colors.ink))
                    }
                }
            }
        },
    )
    // Ready for typing when it shows, and again when a wait ends.
    LaunchedEffect(enabled) { if (enabled) focus.requestFocus() }
}

/**
 * A new PIN typed twice. A pattern is refused in [PinVault.isGoodPin]'s words and two entries
 * that differ start over; [onChosen] gets the PIN once both agree.
 */
@Composable
internal fun ChoosePin(enabled: Boolean, message: MutableState<String?>, onChosen: (String) -> Unit) {
    val first = remember { mutableStateOf<String?>(null) }
    val typed = remember { mutableStateOf("") }
    Text(
        if (first.value == null) "Choose a six-digit PIN" else "Type it again",
        style = MaterialTheme.typography.titleMedium,
        color = PadsTheme.colors.ink,
    )
    PinField(
        value = typed.value,
        onValueChange = { v ->
            typed.value = v
            if (v.length == PIN_LENGTH) {
                typed.value = ""
                val chosen = first.value
                when {
                    chosen == null && !PinVault.isGoodPin(v) -> message.value = "Choose six digits that aren't a pattern."
                    chosen == null -> {
                        first.value = v
                        message.value = null
                    }
                    chosen != v -> {
                        first.value = null
                        message.value = "Those two PINs didn't match. Choose one again."
                    }
                    else -> onChosen(v)
                }
            }
        },
        enabled = enabled,
        isError = message.value != null,
    )
}

/**
 * The current PIN, asked before a PIN or recovery change: [check] runs once six digits are in,
 * with the field held until it returns. Each check bumps the clear counter, which empties the
 * field, whatever its outcome.
 */
@Composable
internal fun CheckPin(
    prompt: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    check: suspend (pin: String, clear: MutableState<Int>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val clear = remember { mutableStateOf(0) }
    LaunchedEffect(clear.value) { pin.value = "" }
    Text(prompt, style = MaterialTheme.typography.titleMedium, color = PadsTheme.colors.ink)
    PinField(
        value = pin.value,
        onValueChange = {
            pin.value = it
            if (it.length == PIN_LENGTH && !busy.value) {
                busy.value = true
                scope.launch {
                    check(it, clear)
                    busy.value = false
                }
            }
        },
        enabled = !busy.value,
        isError = message.value != null,
    )
}
