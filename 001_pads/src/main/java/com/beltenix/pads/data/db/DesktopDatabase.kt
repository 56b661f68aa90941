/*
 * Opens the encrypted Room database on desktop and runs write transactions against it. openDesktop
 * uses a SQLCipher driver keyed with the caller's bytes, runs queries on the IO dispatcher, and
 * registers the migration chain from version 1 to 4. Both tx and rawTransaction take Room's writer
 * connection and open an IMMEDIATE transaction. rawTransaction also passes the block a RawTx that
 * prepares hand-written SQL on that same transactor, so those statements commit or roll back
 * together with the block.
 */
package com.beltenix.pads.data.db

import androidx.room.Room
import androidx.room.Transactor
import androidx.room.immediateTransaction
import androidx.room.migration.Migration
import androidx.room.useWriterConnection
import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import com.beltenix.pads.data.sync.RawTx
import java.io.File
import kotlinx.coroutines.Dispatchers

// Builds the Room database over the SQLCipher driver with the given key.
fun PadsDatabase.Companion.openDesktop(file: File, key: ByteArray): PadsDatabase =
    Room.databaseBuilder<PadsDatabase>(name = file.absolutePath, factory = { PadsDatabase_Impl() })
        .setDriver(SqlCipherJdbcDriver(key))
        .setQueryCoroutineContext(Dispatchers.IO)
        .addMigrations(
            sqlMigration(1, 2, MigrationSql.V1_TO_V2),
            sqlMigration(2, 3, MigrationSql.V2_TO_V3),
            sqlMigration(3, 4, MigrationSql.V3_TO_V4),
        )
        .build()

/** A migration step that runs one of [MigrationSql]'s statement lists in order. */
private fun sqlMigration(from: Int, to: Int, sql: List<String>) = object : Migration(from, to) {
    // Statements run in list order on the migration's connection, and the first one that throws
    // stops the rest of the list.
    override fun migrate(connection: SQLiteConnection) = sql.forEach { connection.execSQL(it) }
}

// Runs [block] inside an IMMEDIATE write transaction on Room's writer connection.
suspend fun <R> PadsDatabase.tx(block: suspend () -> R): R =
    useWriterConnection { transactor -> transactor.immediateTransaction { block() } }

suspend fun <R> PadsDatabase.rawTransaction(
    block: suspend (
        RawTx,
    ) -> R,
): R = useWriterConnection { transactor -> transactor.immediateTransaction { block(DesktopRawTx(transactor)) } }

private class DesktopRawTx(private val transactor: Transactor) : RawTx {
    override suspend fun exec(sql: String, args: List<Any?>) {
        transactor.usePrepared(sql) { st ->
            bind(st, args)
            // step() returns true once for each result row, so a statement has only fully run when
            // it returns false.
            while (st.step()) {
                // drain (UPDATE/DELETE produce no rows)
            }
        }
    }

    override suspend fun query(sql: String, args: List<Any?>): List<Map<String, Any?>> = transactor.usePrepared(sql) { st ->
        bind(st, args)
        val out = ArrayList<Map<String, Any?>>()
        while (st.step()) {
            val n = st.getColumnCount()
            val row = LinkedHashMap<String, Any?>(n)
            // Rows keep column order and are keyed by column name, so when two result columns
            // share a name, the later value replaces the earlier one.
            for (i in 0 until n) {
                // SQLite column types: 1 integer, 2 float, 4 blob, 5 null, otherwise text
                row.put(
                    st.getColumnName(i),
                    when (st.getColumnType(i)) {
                        // Integer columns come back as Long, never Int, so callers must cast to
                        // Long.
                        SQLITE_DATA_INTEGER -> st.getLong(i)
                        SQLITE_DATA_FLOAT -> st.getDouble(i)
                        SQLITE_DATA_BLOB -> st.getBlob(i)
                        SQLITE_DATA_NULL -> null
                        else -> st.getText(i)
                    },
                )
            }
            out.add(row)
        }
        out
    }

    override suspend fun insert(sql: String, args: List<Any?>): Long {
        exec(sql, args)
        // Reads the rowid on the same connection within the transaction, so it reflects the exec
        // just above. For example, an insert that creates rowid 7 returns 7L. A missing or
        // non-Long id gives -1.
        return query("SELECT last_insert_rowid() AS id").firstOrNull()?.get("id") as? Long ?: -1L
    }

    private fun bind(st: SQLiteStatement, args: List<Any?>) {
        // SQLite parameters are 1-based, so list index 0 binds to ?1. Int and Boolean widen to
        // Long (true becomes 1), Float widens to Double, and any other type is bound as its
        // toString() text.
        args.forEachIndexed { i, v ->
            val at = i + 1
            when (v) {
                null -> st.bindNull(at)

                is Long -> st.bindLong(at, v)

                is Int -> st.bindLong(at, v.toLong())

                is Boolean -> st.bindLong(at, if (v) 1L else 0L)

                is Double -> st.bindDouble(at, v)

                is Float -> st.bindDouble(at, v.toDouble())

                is ByteArray -> st.bindBlob(at, v)

                else -> st.bindText(at, v.toString())
            }
        }
    }
}
