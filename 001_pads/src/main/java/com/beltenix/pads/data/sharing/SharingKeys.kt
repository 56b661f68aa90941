package com.beltenix.pads.data.sharing

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig

/**
 * A sharing key: one Tink HPKE keyset used to decrypt what's shared
 * with it. Only the public half is meant to leave the device.
 */
class SharingKeys private constructor(private val handle: KeysetHandle) {

    /** Serialized private keyset (proto+base64). */
    val privateKeyset: String
        get() = ItemCrypto.b64(TinkProtoKeysetFormat.serializeKeyset(handle, InsecureSecretKeyAccess.get()))

    /** Base64 of the serialized PUBLIC keyset: safe to share with anyone. */
    val publicKey: String
        get() = ItemCrypto.b64(TinkProtoKeysetFormat.serializeKeysetWithoutSecret(handle.publicKeysetHandle))

    /**
     * Open a ciphertext sealed to this identity. [context] is the HPKE
     * context: it must match the one the sender sealed with.
     */
    fun decrypt(ciphertext: String, context: String): ByteArray =
        handle.getPrimitive(HybridDecrypt::class.java)
            .decrypt(ItemCrypto.unb64(ciphertext), context.toByteArray(Charsets.UTF_8))

    companion object {
        // Instances come only from the factories below, so this runs first and registers hybrid
        // primitives before any keyset is generated, parsed or used.
        init { HybridConfig.register() }

        // Every generated keyset uses these fixed HPKE settings. NO_PREFIX means ciphertexts carry
        // no Tink key-id prefix.
        private val params: HpkeParameters = HpkeParameters.builder()
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .build()

        /** Generate a fresh sharing identity. */
        fun generate(): SharingKeys = SharingKeys(KeysetHandle.generateNew(params))

        /** Restore from a keyset string produced by [privateKeyset]. */
        fun fromPrivate(privateKeyset: String): SharingKeys =
            SharingKeys(
                TinkProtoKeysetFormat.parseKeyset(
                    ItemCrypto.unb64(privateKeyset),
                    InsecureSecretKeyAccess.get(),
                ),
            )

        /** Seal [plain] to someone else's public keyset string. */
        fun encryptFor(publicKey: String, plain: ByteArray, context: String): String {
            // Parsing without secret access rejects a keyset holding private key material, so
            // passing a privateKeyset string here throws. The context must equal what the
            // recipient passes to decrypt.
            val peer = TinkProtoKeysetFormat.parseKeysetWithoutSecret(ItemCrypto.unb64(publicKey))
            return ItemCrypto.b64(
                peer.getPrimitive(HybridEncrypt::class.java)
                    .encrypt(plain, context.toByteArray(Charsets.UTF_8)),
            )
        }
    }
}
