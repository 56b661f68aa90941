package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SigningKeys
import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.SyncCrypto
import com.beltenix.pads.sync.SyncTable
import com.beltenix.pads.sync.SyncTables
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONObject

class SyncEngine(
 private val platform: SyncPlatform,
) {
 companion object

 private class RemovedHere : IOException("This device was removed from your other device, so it no longer syncs.")

// --- encode (local row → one encrypted change) -----------------------------------------------

 /** Result of [prepare]: one sealed change, plus (for file tables) the file name and file key. */
 internal class Prepared(
  val tbl: String,
  val pk: String,
  val uid: String,
  val hlc: Hlc,
  val modifiedAt: Long,
  val change: JSONObject,
  val file: Pair<String, String>?, // (fileName, file key)
 )

 /** Returns null when the table is unknown or no UID can be found; the row is then marked clean. */
 internal suspend fun prepare(tx: RawTx, s: State, row: Map<String, Any?>): Prepared? {
  val tbl = row["tbl"] as String
  val pk = row["pk"] as String
  val table = SyncTables.named(tbl) ?: run {
   // The row is marked clean so an unknown table is not picked up again on the next pass.
   tx.exec("UPDATE sync_rows SET dirty = 0 WHERE tbl = ? AND pk = ?", listOf(tbl, pk)); return null
  }
  val deleted = ((row["deleted"] as? Long) ?: 0) == 1L
  val values = if (deleted) null else readRow(tx, table, pk)
  val uid = (row["uid"] as? String) ?: uidFor(tx, table, pk, values) ?: run {
   // The row is marked clean here too: without a UID there is no row key to send it under.
   tx.exec("UPDATE sync_rows SET dirty = 0 WHERE tbl = ? AND pk = ?", listOf(tbl, pk)); return null
  }
  val payload = JSONObject().put("v", 1).put("t", tbl).put("u", uid).put("d", values == null)
  var file: Pair<String, String>? = null
  if (values != null) {
   val r = JSONObject()
   values.forEach { (col, v) ->
    if (table.kind == KeyKind.AUTO && col in table.key) return@forEach // local key, not synced
    val target = SyncTables.refTarget(table, col, values)
    when {
     target != null && v != null -> {
      val refUid = uidOfLocal(tx, target, v.toString())
      // References travel as "@column" holding the target's UID, or NULL when the target has no
      // UID.
      r.put("@$col", refUid ?: JSONObject.NULL)
     }
     table.syncLocal && col == "fileName" -> r.put(col, "") // the local file name is not sent
     else -> r.put(col, v ?: JSONObject.NULL)
    }
   }
   payload.put("r", r)
   if (table.syncLocal) {
    val fileKey = SyncCrypto.fileKey(s.rowKeyKey(), uid)
    payload.put("f", fileKey)
    val fileName = values["fileName"] as? String ?: ""
    if (fileName.isNotBlank()) {
     // If the file can't be read, "fh" is left out and the change is still sent.
     runCatching { platform.readFile(fileName) }.getOrNull()?.let { payload.put("fh", SyncCrypto.hex(sha256(it))) }
    }
    // The file is queued for upload only when its recorded fileEpoch differs from the current
    // epoch, so an unchanged file is not sent again.
    if (((row["fileEpoch"] as? Long) ?: 0).toInt() != s.epoch) file = fileName to fileKey
   }
  }
  val modifiedAt = (row["modifiedAt"] as? Long) ?: 0L
  val hlc = Hlc.forEdit(modifiedAt, s.deviceId, Hlc.decodeOrNull(row["hlc"] as? String))
  val rowKey = SyncCrypto.rowKey(s.rowKeyKey(), uid)
  /**
   * The AAD binds userId, row key and HLC, so the sealed change opens only under those same
   * values.
   */
  val aad = SyncCrypto.rowAad(s.userId, rowKey, hlc.encode())
  /**
   * The signature goes inside the sealed bytes, so the signer is hidden from anyone without the
   * key.
   */
  val sealed = SyncCrypto.seal(s.key(), signRow(s, payload.toString(), aad).toByteArray(), aad)
  val change = JSONObject().put("k", rowKey).put("e", s.epoch).put("h", hlc.encode()).put("d", sealed)
  return Prepared(tbl, pk, uid, hlc, modifiedAt, change, file)
 }

 private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

// --- signing (who actually changed what) ------------------------------------------------------

 /** Signed bytes: domain tag ‖ SHA-256(aad) ‖ payload. */
 private fun rowSigned(aad: String, payload: String): ByteArray =
  "pads-sync-row-v1\n".toByteArray() + sha256(aad.toByteArray()) + payload.toByteArray()

 private fun signRow(s: State, payload: String, aad: String): String {
  val sig = SigningKeys.fromPrivate(s.signKeyset).sign(rowSigned(aad, payload))
  return JSONObject().put("p", payload).put("b", s.deviceId).put("s", SyncCrypto.b64(sig)).toString()
 }

 /** Unwraps and verifies a row envelope against the trusted signers.
  * Returns the payload (annotated `_by` with the authenticated signer), or null when the
  * signer, format, or signature doesn't check out. */
 private fun verifiedRow(s: State, opened: String, aad: String): JSONObject? = runCatching {
  val o = JSONObject(opened)
  val by = o.getString("b")
  // Unknown signers are rejected before any signature check.
  val signer = s.trusted[by] ?: return@runCatching null
  val payload = o.getString("p")
  val ok = SigningKeys.verify(signOf(signer), SyncCrypto.unb64(o.getString("s")),
   rowSigned(aad, payload))
  if (ok) JSONObject(payload).put("_by", by) else null
 }.getOrNull()
}
