/*
 * Loads a PDF once and renders pages to Compose bitmaps at a requested pixel width, one at a time
 * on the IO dispatcher under the mutex; close releases the document.
 */
package com.beltenix.pads.ui.toolbox

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

class PdfDoc(file: File) {
    private val doc: PDDocument = Loader.loadPDF(file)
    private val renderer = PDFRenderer(doc)
    // Renders are serialized through this lock
    private val lock = Mutex()

    val pageCount: Int = doc.numberOfPages

    suspend fun render(index: Int, widthPx: Int): ImageBitmap = lock.withLock {
        withContext(Dispatchers.IO) {
            val page = doc.getPage(index)
            // Scale maps page points to pixels, e.g. 1200 px over a 600-point crop box gives 2.0;
            // widths below one are treated as one.
            val scale = widthPx / page.cropBox.width.coerceAtLeast(1f)
            renderer.renderImage(index, scale, ImageType.RGB).toComposeImageBitmap()
        }
    }

    fun close() = runCatching { doc.close() }.let { }
}
