package com.beltenix.pads.data.sync

/**
 * Raw SQL access to the pads database.
 */
interface RawTx {
    /** Runs a statement with the positional [args]. */
    suspend fun exec(sql: String, args: List<Any?> = emptyList())
    /**
     * Runs a query with positional [args] and returns one map per row.
     */
    suspend fun query(sql: String, args: List<Any?> = emptyList()): List<Map<String, Any?>>

    /** Inserts a row and returns its new row id. */
    suspend fun insert(sql: String, args: List<Any?>): Long
}
