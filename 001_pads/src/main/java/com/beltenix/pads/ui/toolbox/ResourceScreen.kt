package com.beltenix.pads.ui.toolbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.beltenix.pads.data.db.ResourceEntity
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.domain.ResourceKind
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ConfirmDialog
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.sharing.ShareButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A toolbox file, opened from the vault: a PDF's pages, or a recording with play, pause and seek.
 * The decrypted copy is removed when the screen is left.
 */
@Composable
fun ResourceScreen(id: Long, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val resource = remember(id) { mutableStateOf<ResourceEntity?>(null) }
    val opened = remember(id) { mutableStateOf<OpenedResource?>(null) }
    val problem = remember(id) { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        val r = container.toolbox.get(id)
        resource.value = r
        if (r == null) {
            problem.value = "This file isn't in your toolbox any more."
            return@LaunchedEffect
        }
        try {
            opened.value = openResource(container.toolbox.vault, r)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = "PADS couldn't open this file. It may be damaged."
        }
    }
    DisposableEffect(opened.value) {
        val o = opened.value
        onDispose { o?.close() }
    }

    ScreenFrame(resource.value?.title ?: "Toolbox file", back = actions.back) {
        item {
            PadsCard {
                problem.value?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = c.ink) }
                if (opened.value == null && problem.value == null) {
                    Text("Opening…", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                }
                opened.value?.player?.let { AudioControls(it) }
                resource.value?.let { r ->
                    SecondaryButton("Delete", { confirmDelete.value = true }, leading = Icons.Rounded.Delete)
                    ShareButton(ShareType.FILE, r.id, r.title, actions.toast)
                }
            }
        }
        opened.value?.pdf?.let { pdf ->
            items(pdf.pageCount) { PdfPage(pdf, it) }
        }
    }

    val r = resource.value
    if (confirmDelete.value && r != null) {
        ConfirmDialog("Delete ${r.title}?", "It's removed from this computer's toolbox.", "Delete", "Keep it", { confirmDelete.value = false }) {
            scope.launch {
                container.toolbox.delete(r)
                actions.toast("Deleted ${r.title}.")
                actions.back()
            }
        }
    }
}

/** A toolbox file opened for reading: its decrypted copy and the viewer over that copy. */
internal class OpenedResource(isPdf: Boolean, val file: File) {
    val pdf: PdfDoc? = if (isPdf) PdfDoc(file) else null
    val player: StreamPlayer? = if (pdf == null) StreamPlayer(file) else null

    /** Stops the viewer and removes the decrypted copy. */
    fun close() {
        pdf?.close()
        player?.release()
        file.delete()
    }
}

/**
 * Decrypts [r] into the open folder, under the extension its type has, and opens its viewer. A
 * copy that no viewer can read is removed before the failure is thrown on.
 */
internal suspend fun openResource(vault: FileVault, r: ResourceEntity): OpenedResource = withContext(Dispatchers.IO) {
    val extension = when (r.mimeType) {
        "application/pdf" -> "pdf"
        "audio/mpeg" -> "mp3"
        else -> "wav"
    }
    val file = vault.openToCache(r.fileName, extension)
    try {
        OpenedResource(r.kind == ResourceKind.PDF.name, file)
    } catch (e: Exception) {
        file.delete()
        throw e
    }
}

/** One PDF page, rendered to the width it is given. */
@Composable
internal fun PdfPage(pdf: PdfDoc, index: Int) {
    val c = PadsTheme.colors
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val widthPx = constraints.maxWidth
        val page = produceState<ImageBitmap?>(null, pdf, index, widthPx) { value = pdf.render(index, widthPx) }
        // The thin line shows a white page's edge against the screen.
        page.value?.let {
            Image(it, "Page ${index + 1}", Modifier.fillMaxWidth().border(Space.s1 / 4, c.line), contentScale = ContentScale.FillWidth)
        }
            ?: Text("Page ${index + 1}…", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
    }
}

/** Play and pause, a seek bar over the recording, and where it has got to. */
@Composable
internal fun AudioControls(player: StreamPlayer) {
    val c = PadsTheme.colors
    val position = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    // Where the bar is being dragged to; the player seeks once it is let go.
    val dragging = remember { mutableStateOf<Float?>(null) }
    // The player runs on its own thread, so its position is read about five times a second.
    LaunchedEffect(player) {
        while (true) {
            position.longValue = player.positionMs
            playing.value = player.playing
            delay(200)
        }
    }
    Slider(
        value = dragging.value ?: position.longValue.toFloat(),
        onValueChange = { dragging.value = it },
        onValueChangeFinished = {
            dragging.value?.let { player.seekTo(it.toLong()) }
            position.longValue = player.positionMs
            dragging.value = null
        },
        valueRange = 0f..player.durationMs.coerceAtLeast(1).toFloat(),
        colors = SliderDefaults.colors(
            thumbColor = c.primary,
            activeTrackColor = c.primary,
            inactiveTrackColor = c.surfaceSunken,
        ),
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        PrimaryButton(
            if (playing.value) "Pause" else "Play",
            {
                if (player.playing) player.pause() else player.play()
                playing.value = player.playing
            },
            icon = if (playing.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        )
        Text(
            "${clock(dragging.value?.toLong() ?: position.longValue)} / ${clock(player.durationMs)}",
            style = MaterialTheme.typography.bodyMedium,
            color = c.inkMuted,
        )
    }
}

/** Minutes and seconds, e.g. 83000 ms is "1:23". */
private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
