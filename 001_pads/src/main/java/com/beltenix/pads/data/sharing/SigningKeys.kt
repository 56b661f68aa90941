package com.beltenix.pads.data.sharing

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeySign
import com.google.crypto.tink.PublicKeyVerify
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.signature.Ed25519Parameters
import com.google.crypto.tink.signature.SignatureConfig

/**
 * Ed25519 signing keypair held in a Tink keyset. Data is signed with the private key
 * and verified with the public key.
 */
class SigningKeys private constructor(private val handle: KeysetHandle) {

    /** Signs the given bytes. */
    fun sign(data: ByteArray): ByteArray =
        handle.getPrimitive(PublicKeySign::class.java).sign(data)

    /** The Tink private keyset, Base64-encoded. */
    val privateKeyset: String
        get() {
            // The result holds the private key in plain form.
            val bytes = TinkProtoKeysetFormat.serializeKeyset(handle, InsecureSecretKeyAccess.get())
            return ItemCrypto.b64(bytes)
        }

    /** The public keyset without secret material, Base64-encoded. */
    val publicKey: String
        get() {
            val bytes = TinkProtoKeysetFormat.serializeKeysetWithoutSecret(handle.publicKeysetHandle)
            return ItemCrypto.b64(bytes)
        }

    companion object {
        /**
         * Runs on first use of the companion. The constructor is private, so every instance comes
         * through here and signature primitives are registered before any keyset is built.
         */
        init {
            SignatureConfig.register()
        }

        /**
         * NO_PREFIX gives raw Ed25519 signatures with no Tink key-id prefix.
         */
        fun generate(): SigningKeys =
            SigningKeys(KeysetHandle.generateNew(Ed25519Parameters.create(Ed25519Parameters.Variant.NO_PREFIX)))

        fun fromPrivate(keyset: String): SigningKeys {
            val handle = TinkProtoKeysetFormat.parseKeyset(ItemCrypto.unb64(keyset), InsecureSecretKeyAccess.get())
            return SigningKeys(handle)
        }

        /** True if [signature] is a valid signature over [data] by the key carried in [publicKey]. */
        fun verify(publicKey: String, signature: ByteArray, data: ByteArray): Boolean =
            runCatching {
                // Bad Base64, an unparsable keyset or a failed check all yield false instead of
                // throwing.
                TinkProtoKeysetFormat.parseKeysetWithoutSecret(ItemCrypto.unb64(publicKey))
                    .getPrimitive(PublicKeyVerify::class.java)
                    .verify(signature, data)
            }.isSuccess
    }
}
