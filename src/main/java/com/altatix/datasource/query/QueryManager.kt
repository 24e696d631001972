/*
 * Runs SQL typed by the user, each statement on a new JDBC connection, and pages through its rows.
 * run() executes the statement and answers the first page. page() keeps the connection in the open
 * map while rows remain or a transaction is held, and closes it otherwise. next() reads further
 * pages by id, commit() and rollback() finish a transaction, and close() ends any held query with
 * a rollback.
 */
package com.altatix.datasource.query

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** SQL to run on [connection]; [transaction] keeps it open until a commit or rollback. */
data class QueryRequest(
    val connection: String = "",
    val sql: String = "",
    val params: List<Any?> = emptyList(),
    val pageSize: Int = 200,
    val transaction: Boolean = false,
)

/** One page of a result; [open] says the query holds rows or a transaction, to read on or end by [id]. */
data class QueryPage(
    val id: String,
    val columns: List<String>,
    val rows: List<List<Any?>>,
    val more: Boolean,
    val updated: Int?,
    val open: Boolean,
    val millis: Long,
)

/** Queries each on a JDBC connection of their own, held while they have rows to page or a transaction. */
class QueryManager(private val connections: ConnectionManager) {
    /**
     * The held statement and its result set, or null rows for an update. pageSize is the already
     * clamped page length.
     */
    private class Open(val connection: Connection, val statement: Statement, var rows: ResultSet?, val pageSize: Int, val transaction: Boolean)

    private val open = ConcurrentHashMap<String, Open>()

    suspend fun run(request: QueryRequest): QueryPage = runInterruptible(Dispatchers.IO) {
        if (request.sql.isBlank()) throw DataSourceException("DATABASE_REQUEST", "Write a statement first.")
        /**
         * A failure to connect becomes a 400. An unknown id is a 404 from the connection manager.
         */
        val connection = sql { connections.connect(request.connection) }
        val id = UUID.randomUUID().toString()
        try {
            // In a transaction nothing commits until commit(); otherwise each statement commits as
            // it runs.
            connection.autoCommit = !request.transaction
            val statement = connection.prepareStatement(request.sql)
            // Parameters bind to the ? placeholders from 1, in list order.
            request.params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            val started = System.nanoTime()
            // The page size is clamped, e.g. 0 becomes 1 and 50,000 becomes 10,000.
            val query = Open(connection, statement, null, request.pageSize.coerceIn(1, 10_000), request.transaction)
            val updated = if (statement.execute()) {
                query.rows = statement.resultSet
                null
            } else {
                statement.updateCount
            }
            // millis covers executing the statement and reading the first page.
            page(id, query, (System.nanoTime() - started) / 1_000_000, updated)
        } catch (e: SQLException) {
            // A failed statement closes its connection, so nothing is held under an id the caller
            // never received.
            connection.close()
            throw DataSourceException("DATABASE_ERROR", e.message ?: "The database refused.", 400)
        }
    }

    /**
     * Later pages report 0 millis and no update count. After the last page the id is gone, and
     * next is a 404.
     */
    suspend fun next(id: String): QueryPage = runInterruptible(Dispatchers.IO) { sql { page(id, query(id), 0, null) } }

    suspend fun commit(id: String): Map<String, Any> = end(id) { it.commit() }.let { mapOf("committed" to true) }

    suspend fun rollback(id: String): Map<String, Any> = end(id) { it.rollback() }.let { mapOf("rolledBack" to true) }

    /** Ends the query; an open transaction is rolled back. */
    fun close(id: String) {
        open.remove(id)?.let { q ->
            runCatching { if (q.transaction) q.connection.rollback() }
            q.connection.close()
        }
    }

    private suspend fun end(id: String, finish: (Connection) -> Unit) = runInterruptible(Dispatchers.IO) {
        val query = query(id)
        // A query held only for its rows runs with autocommit on, so it is a 409 here; close()
        // ends it instead.
        if (!query.transaction) throw DataSourceException("DATABASE_REQUEST", "That query holds no transaction.", 409)
        try {
            sql { finish(query.connection) }
        } finally {
            open.remove(id)
            query.connection.close()
        }
    }

    // Reads the next page; a query with nothing left to read and no transaction is let go.
    private fun page(id: String, query: Open, millis: Long, updated: Int?): QueryPage {
        val rs = query.rows
        val columns = rs?.metaData?.let { m -> (1..m.columnCount).map { m.getColumnLabel(it) } }.orEmpty()
        val rows = mutableListOf<List<Any?>>()
        var more = false
        if (rs != null) {
            while (rows.size < query.pageSize && rs.next()) rows += columns.indices.map { value(rs.getObject(it + 1)) }
            // A full page counts as more: 200 rows with a page size of 200 answer more=true, and
            // the following next() returns an empty page with more=false that lets the query go.
            more = rows.size == query.pageSize
        }
        // An update outside a transaction has no rows, so keep is false and the connection closes
        // at once.
        val keep = more || query.transaction
        if (keep) open[id] = query else {
            open.remove(id)
            query.connection.close()
        }
        return QueryPage(id, columns, rows, more, updated, keep, millis)
    }

    private fun value(v: Any?): Any? = when (v) {
        // Numbers, booleans and strings pass through as they are.
        null, is Number, is Boolean, is String -> v
        is ByteArray -> "0x" + v.joinToString("") { "%02x".format(it) }
        else -> v.toString()
    }

    private fun query(id: String) = open[id] ?: throw DataSourceException("DATABASE_NOT_FOUND", "There is no open query $id.", 404)

    private fun <T> sql(work: () -> T): T = try {
        work()
    } catch (e: SQLException) {
        throw DataSourceException("DATABASE_ERROR", e.message ?: "The database refused.", 400)
    }
}
