package com.beltenix.pads.data.sharing

import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class SharingRepository(
    private val api: SharingApi,
    private val pins: KeyPins,
    val status: StateFlow<SharingStatus>,
) {

    // ── Messages ────────────────────────────────────────────────────────

    suspend fun sendMessage(m: Mentorship, text: String) {
        check(m.status == "active") { "You can send messages while the mentorship is active." }
        requireTrustedKey(m)
        val recipient = checkNotNull(m.otherPublicKey) {
            "${m.otherName.ifBlank { "They" }} needs to open PADS once first."
        }
        checkNotNull(m.otherSigningKey) {
            "${m.otherName.ifBlank { "They" }} needs to update PADS before you can send messages."
        }
        val me = me()
        val id = UUID.randomUUID().toString()
        val sentAtMs = System.currentTimeMillis()

        // Sign the plaintext stamped with its time and conversation, then seal that.
        val context = Conversation.context(m.id, id, me, m.otherId ?: "")
        // The timestamp and conversation context go inside the signature, so a signed body cannot
        // be replayed into another message id or mentorship.
        val signed = Conversation.seal(text, sentAtMs, context, signingKeys()::sign)

        val box = Conversation.encryptionContext(m.id, id)
        val body = JSONObject()
            .put("id", id)
            .put("mentorship_id", m.id)
            .put("author_id", me)
            .put("recipient_id", m.otherId)
            .put("for_recipient", SharingKeys.encryptFor(recipient, signed, box))
            .put("for_author", SharingKeys.encryptFor(keys().publicKey, signed, box))
        api.insert("messages", body)
    }

    /** Unsend a message you sent by deleting its row. Own messages only. */
    suspend fun unsend(message: ChatMessage) {
        // Throws IllegalStateException for messages that aren't mine.
        check(message.mine)
        api.delete("messages?id=${SharingApi.eq(message.id)}")
    }

    // ── Items (pull model) ──────────────────────────────────────────────

    /**
     * Pull the shares addressed to me from [m]'s author: decrypt the wrap, open the item,
     * verify the author's signature. Anything that fails is counted, not shown.
     */
    suspend fun receivedFrom(m: Mentorship): Received {
        val keys = keys()
        val me = me()
        val pinnedKey = m.otherSigningKey
        // A rotated key is treated as no proof at all.
        val theirSigning = pinnedKey?.takeIf { m.id !in status.value.keyChanged }
        // Unsigned items are only accepted while no signing key was ever known for this author.
        val hadSigningKey = m.otherSigningKey != null || pins.all()?.containsKey("sig:${m.id}") != false

        // Newest first; mapNotNull keeps this order in the returned items.
        val rows = api.select(
            "shared_items?mentorship_id=${SharingApi.eq(m.id)}" +
                "&recipient_id=${SharingApi.eq(me)}" +
                "&order=updated_at.desc" +
                "&select=id,item_type,permission,ciphertext,wrapped_key,updated_at",
        )

        var unverified = 0
        val items = (0 until rows.length()).mapNotNull { index ->
            val row = rows.getJSONObject(index)
            runCatching {
                val remoteId = row.getString("id")
                // 1. unwrap the per-item key.
                val itemKey = keys.decrypt(
                    row.getString("wrapped_key"),
                    ItemCrypto.keyContext(remoteId),
                )
                // 2. decrypt the body and read back the plaintext + author signature.
                val framed = ItemCrypto.open(
                    itemKey,
                    row.getString("ciphertext"),
                    ItemCrypto.itemContext(remoteId),
                )
                // 3. trust-on-author: the signature must be the author's, over THIS item id.
                val context = SignedItem.context(remoteId, me)
                val opened = SignedItem.open(
                    framed,
                    context,
                    !hadSigningKey,
                    theirSigning?.let { k -> { sig: ByteArray, data: ByteArray -> ed25519Verify(k, sig, data) } },
                ) ?: return@runCatching null

                // The decrypted content must claim the same type as the row's item_type column, or
                // the row is dropped.
                if (opened.content.type.wire != row.optString("item_type")) return@runCatching null

                ReceivedItem(
                    remoteId = remoteId,
                    content = opened.content,
                    permission = SharePermission.from(row.optString("permission")),
                    sharedAt = millis(row.getString("updated_at")),
                    key = itemKey,
                    signed = opened.signed,
                    sentAt = opened.sentAt,
                )
            }.getOrElse { null }
                .also { if (it == null) unverified++ }
        }

        return Received(items, unverified)
    }

    // ── Files ───────────────────────────────────────────────────────────

    /** Decrypt a received file for display, only from a signed item whose digest matches. */
    suspend fun openSharedFile(item: ReceivedItem): ByteArray {
        val file = checkNotNull(item.content.file) { "This isn't a file." }
        // Parts are fetched one at a time in order 0 until parts; the first missing part stops the
        // whole open.
        val encoded = (0 until file.parts).map { part ->
            val rows = api.select(
                "shared_blobs?item_id=${SharingApi.eq(item.remoteId)}" +
                    "&part=eq.$part&select=data",
            )
            checkNotNull(rows.optJSONObject(0)?.optString("data")) {
                "This file is still being sent. Try again in a little while."
            }
        }
        val bytes = SharedFiles.open(item.key, item.remoteId, encoded, file.parts)
        // Lowercase two-digit hex per byte, e.g. 0x0A becomes "0a", so the string compares
        // directly with file.sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The file's bytes must hash to the digest carried by the signed item.
        check(item.signed && file.sha256.isNotBlank() && sha == file.sha256) {
            "This file couldn't be checked, so PADS won't open it."
        }
        return bytes
    }
}
