package com.beltenix.pads.ui.sharing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beltenix.pads.data.sharing.ReceivedItem
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.toolbox.AudioControls
import com.beltenix.pads.ui.toolbox.OpenedResource
import com.beltenix.pads.ui.toolbox.PdfPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A shared toolbox file, fetched, checked against the hash its author signed and opened from the
 * vault's cache: a PDF's pages, or a recording to play. The cached copy goes when the viewer
 * closes.
 */
@Composable
fun SharedFileViewer(item: ReceivedItem, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val opened = remember(item.remoteId) { mutableStateOf<OpenedResource?>(null) }
    val problem = remember(item.remoteId) { mutableStateOf<String?>(null) }
    LaunchedEffect(item.remoteId) {
        try {
            val bytes = container.sharing.openSharedFile(item)
            withContext(Dispatchers.IO) {
                val file = cacheSharedFile(container, bytes, item.content.file)
                opened.value = OpenedResource(item.content.file?.kind == "PDF", file)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = explain(e)
        }
    }
    // Declared first so it is let go last, once the viewer below has closed the copy.
    DisposableEffect(item.remoteId) { SharedFileViewerDisposable(container) }
    DisposableEffect(opened.value) {
        val open = opened.value
        onDispose { open?.close() }
    }

    PadsSheet(item.content.title, onDismiss) {
        problem.value?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = c.ink) }
        if (opened.value == null && problem.value == null) {
            Text("Opening…", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
        }
        opened.value?.player?.let { AudioControls(it) }
        opened.value?.pdf?.let { doc -> repeat(doc.pageCount) { PdfPage(doc, it) } }
    }
}
