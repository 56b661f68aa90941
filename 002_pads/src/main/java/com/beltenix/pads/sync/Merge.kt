package com.beltenix.pads.sync

/**
 * The pure heart of conflict resolution: given what we hold and what
 * arrived, what is the outcome?
 *
 * - **Stamp not newer than ours** → skip.
 * - **Nothing unsynced here** → take the incoming copy.
 * - **One side deleted a record the other edited** → the later change
 *   wins.
 * - **Own words differ on both sides** → keep both copies for
 *   auto-keyed tables, merge notes for naturally keyed ones.
 * - **Otherwise** → the later edit wins.
 */
object Merge {
    fun decide(table: SyncTable, local: LocalRow?, incoming: Incoming): Decision {
        // && binds tighter here, so this means no row, or a row with no values and nothing
        // pending.
        if (local == null || local.values == null && !local.dirty) {
            // Nothing here yet.
            return if (incoming.deleted) Decision.SKIP else Decision.APPLY
        }
        val localStamp = local.hlc
        if (localStamp != null && incoming.hlc <= localStamp) {
            return Decision.SKIP // already applied, or superseded
        }
        if (!local.dirty) {
            return Decision.APPLY // we hold no unsynced change
        }
        // Only wall millis count here, not counter or device, so equal millis leave the local edit
        // standing.
        val incomingIsNewer = incoming.hlc.millis > local.modifiedAt
        if (incoming.deleted) {
            // Delete against delete skips. An incoming delete beats only an older, live local
            // edit.
            return if (incomingIsNewer && !local.deleted) Decision.APPLY else Decision.SKIP
        }
        if (local.deleted) {
            return if (incomingIsNewer) Decision.APPLY else Decision.SKIP
        }
        val mine = local.values
        if (mine == null) return Decision.APPLY
        // An incoming live change without values cannot replace ours.
        val theirs = incoming.values
            ?: return Decision.SKIP
        val conflict = table.textCols.any { field -> differs(mine[field], theirs[field]) }
        if (conflict) {
            return if (table.kind == KeyKind.AUTO) Decision.KEEP_BOTH else Decision.MERGE_NOTES
        }
        // Own words agree: the later edit wins.
        return if (incomingIsNewer) Decision.APPLY else Decision.SKIP
    }

    /**
     * Folds two note texts into one that loses neither: the incoming
     * text extends the local one, never replaces it.
     */
    fun mergeNotes(mine: String, theirs: String): String = when {
        mine.isBlank() -> theirs
        // Mine "a\n" with theirs "b" gives "a\n\nb". Theirs " a " against mine "a" keeps "a".
        theirs.isBlank() || theirs.trim() == mine.trim() -> mine
        else -> mine.trimEnd() + "\n\n" + theirs.trim()
    }

    /**
     * Null and empty strings compare equal, and 1 and "1" count as the same text.
     */
    private fun differs(a: Any?, b: Any?): Boolean =
        (a?.toString().orEmpty()).trim() != (b?.toString().orEmpty()).trim()
}
