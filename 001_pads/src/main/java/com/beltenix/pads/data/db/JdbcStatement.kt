package com.beltenix.pads.data.db

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

/**
 * A [SQLiteStatement] backed by a JDBC [PreparedStatement]. It is
 * [reset]/[clearBindings]-able so the same statement can be re-bound and
 * stepped again.
 */
internal class JdbcStatement(private val ps: PreparedStatement) : SQLiteStatement {

    private var rs: ResultSet? = null
    private var executed = false

    /**
     * Column names as prepared. Room keeps statements and reset()s them between uses, and the
     * driver can't report a statement's columns again until it has run once more.
     */
    private val preparedColumns: List<String> = runCatching {
        ps.metaData?.let { meta -> (1..meta.columnCount).map { meta.getColumnLabel(it) } }
    }.getOrNull() ?: emptyList()

    private fun SQLException.toSQLiteException(): SQLiteException =
        SQLiteException(message ?: "SQLite error $errorCode")

    /**
     * Bind indices are 1-based in both SQLiteStatement and JDBC, so they pass through unchanged.
     * Column reads below add 1 because SQLiteStatement columns start at 0.
     */
    override fun bindBlob(index: Int, value: ByteArray) {
        try { ps.setBytes(index, value) } catch (e: SQLException) { throw e.toSQLiteException() }
    }

    override fun bindDouble(index: Int, value: Double) {
        try { ps.setDouble(index, value) } catch (e: SQLException) { throw e.toSQLiteException() }
    }

    override fun bindLong(index: Int, value: Long) {
        try { ps.setLong(index, value) } catch (e: SQLException) { throw e.toSQLiteException() }
    }

    override fun bindText(index: Int, value: String) {
        try { ps.setString(index, value) } catch (e: SQLException) { throw e.toSQLiteException() }
    }

    override fun bindNull(index: Int) {
        try { ps.setNull(index, java.sql.Types.NULL) } catch (e: SQLException) { throw e.toSQLiteException() }
    }

    /**
     * Reading a column before step(), or after reset(), throws instead of reaching the driver.
     */
    private fun row(): ResultSet = rs ?: throw SQLiteException("No row: call step() first")

    /**
     * SQL NULL comes back as an empty array here and as "" from getText, so use isNull to tell
     * them apart.
     */
    override fun getBlob(index: Int): ByteArray =
        try { row().getBytes(index + 1) ?: ByteArray(0) } catch (e: SQLException) { throw e.toSQLiteException() }

    override fun getDouble(index: Int): Double =
        try { row().getDouble(index + 1) } catch (e: SQLException) { throw e.toSQLiteException() }

    override fun getLong(index: Int): Long =
        try { row().getLong(index + 1) } catch (e: SQLException) { throw e.toSQLiteException() }

    override fun getText(index: Int): String =
        try { row().getString(index + 1) ?: "" } catch (e: SQLException) { throw e.toSQLiteException() }

    override fun isNull(index: Int): Boolean =
        try { row().getObject(index + 1) == null } catch (e: SQLException) { throw e.toSQLiteException() }

    /**
     * Before step() the names read at prepare time are used instead, and a driver that cannot
     * report them yields 0.
     */
    override fun getColumnCount(): Int = rs?.let {
        try { it.metaData.columnCount } catch (e: SQLException) { throw e.toSQLiteException() }
    } ?: preparedColumns.size

    override fun getColumnName(index: Int): String =
        try { rs?.metaData?.getColumnLabel(index + 1) ?: preparedColumns[index] } catch (e: SQLException) { throw e.toSQLiteException() }

    // SQLite data type codes: 1 integer, 2 float, 3 text, 4 blob, 5 null.
    override fun getColumnType(index: Int): Int = when (
        try { row().getObject(index + 1) } catch (e: SQLException) { throw e.toSQLiteException() }
    ) {
        // Type is judged from the driver's Java object, so Boolean counts as integer and any
        // unlisted type as text.
        null -> SQLITE_DATA_NULL
        is Int, is Long, is Short, is Byte, is Boolean -> SQLITE_DATA_INTEGER
        is Double, is Float -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    override fun step(): Boolean {
        try {
            // The statement runs once per reset(), and later calls only advance the cursor.
            if (!executed) {
                executed = true
                // Statements without a result set, such as INSERT or UPDATE, leave rs null, so
                // step() returns false after running them.
                rs = if (ps.execute()) ps.resultSet else null
            }
            return rs?.next() ?: false
        } catch (e: SQLException) {
            throw e.toSQLiteException()
        }
    }

    /** Prepare-once / execute-many support: ready the statement for another run. */
    override fun reset() { runCatching { rs?.close() }; rs = null; executed = false }
    /** Clears stored argument bindings (SQLiteStatement.clearBindings). */
    override fun clearBindings() { try { ps.clearParameters() } catch (e: SQLException) { throw e.toSQLiteException() } }

    override fun close() {
        // Each close is wrapped separately so a failure closing the result set still closes the
        // prepared statement.
        runCatching { rs?.close() }
        runCatching { ps.close() }
    }
}
