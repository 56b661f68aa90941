package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.data.sharing.SharingKeys
import com.beltenix.pads.data.sharing.SigningKeys
import com.beltenix.pads.sync.SyncCrypto
import java.util.UUID
import org.json.JSONObject

/**
 * Client-side sync orchestration: this device's identity keys, epoch key hand-over and receipt.
 * The cryptography happens here; the [api] only carries the sealed results.
 */
class SyncEngine internal constructor(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {

    companion object

    /**
     * Unparseable stored state counts as absent, so device() then creates a fresh identity.
     */
    private fun state(): State? = platform.readState()?.let { runCatching { State.fromJson(it) }.getOrNull() }

    private fun save(s: State) {
        platform.writeState(s.toJson())
    }

    private fun me(): String = api.userId() ?: throw SharingApi.SignedOutException()

    private fun newDevice(user: String) : State {
        val x = SharingKeys.generate()
        val s = SigningKeys.generate()
        return State(
            userId = user,
            deviceId = UUID.randomUUID().toString(),
            name = platform.defaultDeviceName().take(60),
            keyset = x.privateKeyset, identity = x.publicKey,
            signKeyset = s.privateKeyset, signIdentity = s.publicKey,
        )
    }

    /** Loads this install's device identity, creating and persisting it when missing or for another user. */
    private suspend fun device(): State {
        val user = me()
        return state()?.takeIf { it.userId == user } ?: newDevice(user).also { save(it) }
    }

    /** Registers this device's public key server-side; returns the server's reply without quotes. */
    private suspend fun register(s: State): String {
        val body = JSONObject()
            .put("device", s.deviceId).put("device_name", s.name)
            .put("device_platform", platform.platform).put("key", s.identity)
        return api.rpc("sync_register_device", body).toString().trim('"')
    }

    // ---- Key wrapping (cross-device epoch key distribution) ----

    private fun keyContext(userId: String, deviceId: String, epoch: Int) =
        "pads-sync-key-v2:$userId:$deviceId:$epoch"

    /** Wrap the epoch key for another device `to`; sign `{v,u,to,e,k,by,r,prev}` with this device's signing key. */
    private fun handOver(
        s: State, to: String, toIdentity: String, epoch: Int, key: String,
        roster: Map<String, String>?,
    ): String {
        val p = JSONObject().put("v", 2).put("u", s.userId).put("to", to).put("e", epoch).put("k", key).put("by", s.deviceId)
        if (roster != null) {
            p.put("r", JSONObject().also { r -> roster.forEach { (k, v) -> r.put(k, v) } })
            p.put("prev", rosterHash(s.trusted))
        }
        // The payload is serialized once, and this exact string is both signed and embedded, so
        // the receiver verifies the same bytes without re-serializing the JSON.
        val ps = p.toString()
        val signed = SigningKeys.fromPrivate(s.signKeyset).sign("pads-sync-key-v2\n$ps".toByteArray())
        val env = JSONObject().put("p", ps).put("s", SyncCrypto.b64(signed)).toString()
        // The context names the recipient device and epoch. It must match what receive() builds
        // from its own deviceId, or decryption fails.
        return SharingKeys.encryptFor(publicOf(toIdentity), env.toByteArray(), keyContext(s.userId, to, epoch))
    }

    private class Received(val epoch: Int, val key: String, val by: String, val roster: Map<String, String>?, val prev: String?)

    private fun rosterHash(roster: Map<String, String>): String {
        /**
         * Entries are sorted so the hash does not depend on map order: {b=2, a=1} hashes the text
         * "a=1\nb=2".
         */
        val text = roster.toSortedMap().entries.joinToString("\n") { "${it.key}=${it.value}" }
        return SyncCrypto.hex(sha256(text.toByteArray()))
    }

    /** Open + verify a wrapped hand-over. Returns null unless it decrypts AND is signed by one of
     * [signers] AND is bound to this user/device/epoch. */
    private fun receive(
        s: State, epoch: Int, sealed: String, signers: Map<String, String>,
    ): Received? = runCatching {
        val env = JSONObject(
            String(SharingKeys.fromPrivate(s.keyset).decrypt(sealed, keyContext(s.userId, s.deviceId, epoch)))
        )
        val ps = env.getString("p")
        val p = JSONObject(ps)
        val by = p.getString("by")
        val signer = signers[by] ?: return null   // signer not trusted
        val ok = SigningKeys.verify(signOf(signer), SyncCrypto.unb64(env.getString("s")), "pads-sync-key-v2\n$ps".toByteArray())
        // A valid signature alone is not enough: the payload must also name this user, this device
        // and this epoch, so a hand-over meant for another device or epoch is rejected.
        if (!ok || p.getString("u") != s.userId || p.getString("to") != s.deviceId || p.getInt("e") != epoch) return null
        val roster = p.optJSONObject("r")?.let { r -> r.keys().asSequence().associateWith { k -> r.getString(k) } }
        // optString gives "" when "prev" is missing; blank is treated as no previous roster.
        Received(epoch, p.getString("k"), by, roster, p.optString("prev").takeIf { it.isNotBlank() })
    }.getOrNull()

    /**
     * Identity is "public.signing". With no dot this yields "".
     */
    private fun signOf(identity: String) = identity.substringAfter('.', "")

    private fun publicOf(identity: String) = identity.substringBefore('.')
}
