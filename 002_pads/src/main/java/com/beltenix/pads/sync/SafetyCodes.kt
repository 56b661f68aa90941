package com.beltenix.pads.sync

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SafetyCodes — short codes for approving a new device link.
 *
 * Both devices compute the same 6-digit code from the linking identity, the
 * joining identity and both nonces. The user compares the codes before the
 * link completes.
 *
 * Commit-then-reveal
 * ------------------
 * The joining device commits (as a SHA-256 hash) to its identity + nonce and
 * reveals the values later; [matchesCommit] checks that the revealed values
 * are the ones committed to.
 */
object SafetyCodes {
    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** Joining side's commitment, as hex of a SHA-256 hash. */
    fun commit(joiningIdentity: String, joiningNonce: String): String =
        SyncCrypto.hex(sha256("pads-link-commit-v1\n$joiningIdentity\n$joiningNonce"))

    /** Does [commit] commit to the [joiningIdentity]/[joiningNonce] revealed later? */
    fun matchesCommit(
        commit: String,
        joiningIdentity: String,
        joiningNonce: String,
    ): Boolean = MessageDigest.isEqual(
        commit.toByteArray(Charsets.UTF_8),
        commit(joiningIdentity, joiningNonce).toByteArray(Charsets.UTF_8),
    )

    /**
     * The 6-digit code, as plain digits, taken from the first four bytes of a
     * SHA-256 hash over both identities and both nonces.
     */
    fun of(
        linkingIdentity: String,
        joiningIdentity: String,
        linkingNonce: String,
        joiningNonce: String,
    ): String {
        // Both devices must pass the linking and joining roles in this same order; the newlines
        // keep adjacent fields from running together.
        val d = sha256("pads-link-safety-v2\n$linkingIdentity\n$joiningIdentity\n$linkingNonce\n$joiningNonce")
        // "and 0xFF" drops Byte sign extension, so n starts as an unsigned 0..4294967295; e.g.
        // bytes 00 0F 42 41 give 1000001, code 1.
        val n =
            (((d[0].toLong() and 0xFF) shl 24) or
                ((d[1].toLong() and 0xFF) shl 16) or
                ((d[2].toLong() and 0xFF) shl 8) or
                (d[3].toLong() and 0xFF)) % 1_000_000
        // Zero-padding keeps the code six digits, e.g. 1 becomes "000001", which format relies on.
        return "%06d".format(n)
    }

    /** Fresh random 32-byte nonce, base64-encoded. */
    fun nonce(): String {
        val b = ByteArray(32)
        SecureRandom().nextBytes(b)
        // 32 bytes encode to 44 base64 characters.
        return SyncCrypto.b64(b)
    }

    /** Render a 6-digit code as `123 456`; anything else is returned unchanged. */
    fun format(code: String): String = if (code.length == 6) "${code.take(3)} ${code.drop(3)}" else code
}
