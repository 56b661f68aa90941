package com.beltenix.pads.data.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.SQLException

/** [SQLiteConnection] delegating directly to a JDBC [Connection]. */
private class JdbcConnection(private val conn: Connection) : SQLiteConnection {
    /**
     * Each call opens a new PreparedStatement, and any SQLException is rethrown as
     * SQLiteException.
     */
    override fun prepare(sql: String): SQLiteStatement =
        try {
            JdbcStatement(conn.prepareStatement(sql))
        } catch (e: SQLException) {
            // A null JDBC message falls back to the vendor error code, so the message is never
            // empty.
            throw SQLiteException(e.message ?: "SQLite error ${e.errorCode}")
        }

    override fun close() {
        try {
            conn.close()
        } catch (e: SQLException) {
            throw SQLiteException(e.message ?: "SQLite error ${e.errorCode}")
        }
    }
}
