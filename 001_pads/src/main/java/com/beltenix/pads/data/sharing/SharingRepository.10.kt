package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Reads and writes shared items, their files and their local copies through the sharing API.
 */
class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi = SharingApi(),
    private val readFile: suspend (String) -> ByteArray,
    private val status: StateFlow<SharingStatus>,
) {

    internal fun me(): String = status.value.userId.orEmpty()

    /**
     * SHA-256 of the resource's file as lowercase hex, or an empty string
     * when the resource no longer exists.
     */
    private suspend fun fileHash(resourceId: Long): String {
        val resource = db().resources().get(resourceId) ?: return ""
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two hex digits, negative bytes included, so the hash is always 64
        // characters.
        return digest.digest(readFile(resource.fileName)).joinToString("") { "%02x".format(it) }
    }

    /** Seals the shared resource's file with [key] and replaces its uploaded parts. */
    private suspend fun uploadFile(s: ShareEntity, key: ByteArray) {
        // error() throws IllegalStateException, and problemText shows its message to the user
        // unchanged.
        val resource = db().resources().get(s.itemId) ?: error("That file is no longer in your Toolbox.")
        val parts = SharedFiles.seal(key, s.remoteId, readFile(resource.fileName))
        // Old parts are deleted before inserting, so a file that now seals into fewer parts leaves
        // no higher-numbered parts behind.
        api.delete("shared_blobs?item_id=${SharingApi.eq(s.remoteId)}")
        parts.forEachIndexed { index, data ->
            api.insert("shared_blobs", JSONObject().put("item_id", s.remoteId).put("part", index)
                .put("owner_id", me()).put("data", data))
        }
    }

    /**
     * Saves their version as a separate local item and returns its title,
     * or null for types that can't be copied.
     */
    private suspend fun keepOtherVersion(type: ShareType, theirs: SharedContent): String? {
        // The title is cut to 100 characters before the 13-character suffix is added, so it is at
        // most 113.
        val title = theirs.title.take(100) + " (other copy)"
        val d = db()
        val now = System.currentTimeMillis()
        // An area title with no match falls back to the first LifeArea.
        val area = LifeArea.entries.firstOrNull { it.title == theirs.area } ?: LifeArea.entries.first()
        return when (type) {
            ShareType.GOAL -> {
                val why = theirs.lines.firstOrNull { it.startsWith("Why it matters: ") }?.removePrefix("Why it matters: ") ?: ""
                // Takes the first status whose label is a whole line; with no match the goal
                // starts as NOT_STARTED.
                val status = GoalStatus.entries.firstOrNull { s -> theirs.lines.any { it == s.label } }?.name ?: "NOT_STARTED"
                d.life().insertGoal(GoalEntity(title = title, area = area.name, why = why, status = status, createdAt = now, updatedAt = now))
                title
            }
            ShareType.HABIT -> {
                d.life().insertHabit(HabitEntity(area = area.name, name = title, frequency = "DAILY", lastDoneOn = LocalDays.key(LocalDays.today()), createdAt = now))
                title
            }
            // The description keeps the lines from the third one onward.
            ShareType.TASK -> { d.tasks().insert(TaskEntity(title = title, description = theirs.lines.drop(2).joinToString("\n"), status = "INBOX", createdAt = now, updatedAt = now)); title }
            // With no line matching an impact label, the level is 2.
            ShareType.NOTE -> { val impact = Impact.entries.firstOrNull { i -> theirs.lines.any { it == i.label } }; d.weights().insert(WeightEntity(headline = title, impact = impact?.level ?: 2, status = "SET_DOWN", createdAt = now, updatedAt = now)); title }
            else -> null
        }
    }

    private fun problemText(e: Throwable): String = when (e) {
        is SharedFiles.TooLargeException -> e.message ?: ""
        is SharingApi.ApiException -> when {
            e.code.contains("storage_full") -> "Your shared files are full. Stop sharing a file to make room."
            e.code.contains("too_many_items") -> "You're sharing as much as PADS allows. Stop sharing something to make room."
            // The code checks run before the 403 test, so a 403 that carries one of these codes
            // still gets its own message.
            e.code.contains("slow_down") -> "The server asked PADS to slow down. It will try again shortly."
            // A 403 or a row-level security refusal means the other side no longer allows the write.
            e.status == 403 || e.code.contains("row-level security") -> "The server didn't accept this. Your mentor may have paused or ended sharing."
            else -> "The server didn't accept this. PADS will try again."
        }
        is IllegalStateException -> e.message ?: "Something went wrong. PADS will try again."
            else -> "Something went wrong. PADS will try again."
    }
}
