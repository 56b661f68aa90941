package com.beltenix.pads.data.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.SQLException

/** [SQLiteConnection] delegating directly to a JDBC [Connection]. */
internal class JdbcConnection(private val conn: Connection) : SQLiteConnection {
    /**
     * Set by the BEGIN/COMMIT/END/ROLLBACK statements run on this connection, since JDBC can't
     * report SQLite's own transaction state. Room asks for it whenever it releases a connection.
     */
    private var inTransaction = false

    override fun inTransaction(): Boolean = inTransaction

    /**
     * Each call opens a new PreparedStatement, and any SQLException is rethrown as
     * SQLiteException. A transaction statement updates [inTransaction] only once it has run.
     */
    override fun prepare(sql: String): SQLiteStatement =
        try {
            val statement = JdbcStatement(conn.prepareStatement(sql))
            val opens = transactionChange(sql)
            if (opens == null) statement else object : SQLiteStatement by statement {
                override fun step(): Boolean = statement.step().also { inTransaction = opens }
            }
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

    /** True for BEGIN, false for COMMIT/END/ROLLBACK, null otherwise (ROLLBACK TO stays inside). */
    private fun transactionChange(sql: String): Boolean? {
        val words = sql.trimStart().split(WHITESPACE, limit = 4).map { it.uppercase() }
        return when (words.first()) {
            "BEGIN" -> true
            "COMMIT", "END" -> false
            "ROLLBACK" -> if ("TO" in words.take(3)) null else false
            else -> null
        }
    }
}

private val WHITESPACE = Regex("\\s+")
