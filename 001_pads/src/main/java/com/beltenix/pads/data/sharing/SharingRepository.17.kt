package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.ShareEntity

class SharingRepository {

    data class Invite(val code: String, val expiresAt: Long)

    sealed interface ClaimResult {
        data class Claimed(val otherName: String) : ClaimResult
        data object NotFound : ClaimResult
        data object Expired : ClaimResult
        data object OwnCode : ClaimResult
        data object AlreadyHasMentor : ClaimResult
        data object TooManyTries : ClaimResult
    }

    /**
     * Signs [content] for [recipient] and seals it under [key] in the item's context.
     * A shared file first gets the hash of its stored bytes attached.
     */
    private suspend fun sealed(
        type: ShareType,
        content: SharedContent,
        s: ShareEntity,
        key: ByteArray,
        recipient: String,
        signer: SigningKeys,
    ): String {
        val signedContent = if (type == ShareType.FILE) {
            // The hash is attached before signing so the signature covers it; a null file passes
            // through unchanged.
            content.copy(file = content.file?.let { it.copy(hash = fileHash(s.itemId)) })
        } else {
            content
        }
        // The signature context names both the item's remote id and the recipient, and the outer
        // seal uses that item's context, so both layers are tied to this item.
        return ItemCrypto.seal(
            key,
            SignedItem.seal(signedContent, System.currentTimeMillis(), SignedItem.context(s.remoteId, recipient), signer::sign),
            ItemCrypto.itemContext(s.remoteId),
        )
    }
}
