package com.beltenix.pads.data.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import java.sql.DriverManager
import java.sql.SQLException

/**
 * A [SQLiteDriver] that opens SQLCipher-encrypted databases over JDBC, using the given raw key.
 */
class SqlCipherJdbcDriver(private val key: ByteArray) : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection {
        try {
            // Each byte becomes two lowercase hex digits, so a 32-byte key gives 64 characters.
            val hex = key.joinToString("") { "%02x".format(it) }
            // The key is passed as hex; "cipher=sqlcipher" with "legacy=4" selects the SQLCipher 4 format.
            val url = "jdbc:sqlite:file:${fileName.replace('\\', '/')}?cipher=sqlcipher&legacy=4&hexkey=$hex"
            val conn = DriverManager.getConnection(url)
            try {
                // The busy timeout makes a locked database wait up to 10 seconds before failing.
                conn.createStatement().use { st ->
                    st.execute("PRAGMA busy_timeout = 10000")
                    // Validate the key now so a bad passphrase surfaces as an error here.
                    st.executeQuery("SELECT count(*) FROM sqlite_master").use { it.next() }
                }
            } catch (e: SQLException) {
                // Close the half-open connection; a failure to close is dropped so the original
                // error is rethrown.
                runCatching { conn.close() }
                throw e
            }
            return JdbcConnection(conn)
        } catch (e: SQLException) {
            // Callers only ever see SQLiteException, never SQLException.
            throw SQLiteException(e.message ?: "SQLite error ${e.errorCode}")
        }
    }
}

/** Run a JDBC call, translating its SQLException into the driver-neutral SQLiteException. */
inline fun <T> sqlite(block: () -> T): T =
    try {
        block()
    } catch (e: SQLException) {
        // Keeps the error code in the message when the driver gives none.
        throw SQLiteException(e.message ?: "SQLite error ${e.errorCode}")
    }
