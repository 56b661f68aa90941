package com.beltenix.pads.data.sharing

/** One share, as it arrives: its content plus the key and permission we were granted. */
data class ReceivedItem(
    val remoteId: String,
    val content: SharedContent,
    val permission: SharePermission,
    val updatedAt: Long,
    internal val key: ByteArray,
    /** False = not signed by its author. */
    val signed: Boolean = true,
    /** When the sender wrote it, if known. */
    val sentAt: Long? = null,
)
