package com.beltenix.pads.data.sharing

import java.io.ByteArrayOutputStream

/**
 * File sharing: a file is split into parts, and each part is sealed as text
 * with [ItemCrypto] under the context "pads-file-v1:{itemId}:{part}:{last|more}".
 * A ciphertext can only authenticate as the exact file part it was sealed
 * for: swapped or reordered parts fail to open.
 */
object SharedFiles {
    /** 768 KB of raw file per part. */
    const val PART_BYTES = 768 * 1024

    /** Hard ceiling on the size of a shared file. */
    const val MAX_BYTES = 12L * 1024 * 1024

    /** 16 parts × 768 KB = 12 MB. [open] refuses more parts than this. */
    const val MAX_PARTS = (MAX_BYTES / PART_BYTES).toInt()

    /** Thrown when a file exceeds [MAX_BYTES]. User-facing. */
    class TooLargeException : IllegalStateException("Files up to 12 MB can be shared. This one is bigger.")

    /**
     * The last/more flag makes truncation fail: if trailing parts are dropped, the new final part
     * was sealed as "more" and will not open as "last".
     */
    fun context(itemId: String, part: Int, last: Boolean): String =
        "pads-file-v1:$itemId:$part:" + if (last) "last" else "more"

    /**
     * Ceiling division: 786,433 bytes give 2 parts. An empty file still gets one empty part.
     */
    fun partsFor(size: Long): Int =
        if (size <= 0) 1 else ((size + PART_BYTES - 1) / PART_BYTES).toInt()

    /** Seal [bytes] into sealed-text chunks. Throws [TooLargeException] above
     *  [MAX_BYTES]. */
    fun seal(key: ByteArray, itemId: String, bytes: ByteArray): List<String> {
        // Checked before splitting, so no more than MAX_PARTS parts are ever sealed.
        if (bytes.size > MAX_BYTES) throw TooLargeException()
        val n = partsFor(bytes.size.toLong())
        return (0 until n).map { part ->
            val from = part * PART_BYTES
            val to = minOf(bytes.size, from + PART_BYTES)
            ItemCrypto.seal(key, bytes.copyOfRange(from, to), context(itemId, part, part == n - 1))
        }
    }

    /**
     * Open every part and join them. Throws unless [expected] is within
     * 1..[MAX_PARTS] and exactly that many parts are given, and unless each
     * part opens under the context for its exact position.
     */
    fun open(key: ByteArray, itemId: String, parts: List<String>, expected: Int): ByteArray {
        require(expected in 1..MAX_PARTS && parts.size == expected) { "This file is incomplete. It may still be uploading." }
        val out = ByteArrayOutputStream()
        // The list position picks the context, and expected decides which part is last, so a part
        // in the wrong slot fails to open.
        parts.forEachIndexed { i, sealed ->
            out.write(ItemCrypto.open(key, sealed, context(itemId, i, i == expected - 1)))
        }
        return out.toByteArray()
    }
}
