@file:JvmName("SqlCipherJdbcDriverKt")

package com.beltenix.pads.data.db

import androidx.sqlite.SQLiteException
import java.sql.SQLException

/** Run a JDBC call, translating its SQLException into the driver-neutral SQLiteException. */
inline fun <T> sqlite(block: () -> T): T =
    try {
        block()
    } catch (e: SQLException) {
        // Keeps the error code in the message when the driver gives none.
        throw SQLiteException(e.message ?: "SQLite error ${e.errorCode}")
    }
