/*
 * Tries a proposed PostgreSQL index without keeping it. measure() checks the engine and the probe
 * and builds a CREATE INDEX statement with a temporary name. On a fresh JDBC connection it plans
 * the query with EXPLAIN, creates the index, plans again and always rolls back. The two JSON plans
 * give the estimated costs and whether the new index appears in the second plan.
 */
package com.altatix.datasource.agent

import com.altatix.client.Json
import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.index.IndexMeasure
import com.altatix.datasource.index.IndexProbe
import java.sql.Connection
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Measures a proposed index on PostgreSQL: the query is planned, the index made inside a
 * transaction, the query planned again, and the transaction rolled back, so nothing stays.
 */
class IndexMeasurement(private val connections: ConnectionManager) {

    suspend fun measure(id: String, probe: IndexProbe): IndexMeasure {
        if (connections.kept(id).request.engine != "postgres") throw DataSourceException("DATABASE_REQUEST", "Indexes are measured on PostgreSQL only.")
        if (probe.table.isBlank() || probe.columns.isEmpty() || probe.query.isBlank()) {
            throw DataSourceException("DATABASE_REQUEST", "Say the table, its columns and the query to measure.")
        }
        // The nanoTime suffix keeps the temporary name apart from other probes. It is also the
        // text later searched for in the second plan.
        val name = "wtfcode_probe_${System.nanoTime()}"
        // A blank schema is left out: schema public with table users gives "public"."users", and
        // table users alone gives "users".
        val table = listOf(probe.schema, probe.table).filter { it.isNotBlank() }.joinToString(".") { quote(it) }
        val ddl = "CREATE ${if (probe.unique) "UNIQUE " else ""}INDEX $name ON $table (${probe.columns.joinToString { quote(it) }})"
        return runInterruptible(Dispatchers.IO) {
            connections.connect(id).use { c ->
                c.autoCommit = false
                try {
                    val before = plan(c, probe.query)
                    c.createStatement().use { it.execute(ddl) }
                    val after = plan(c, probe.query)
                    // The reported statement swaps the temporary name for table_columns_idx, e.g.
                    // users with email and name gives users_email_name_idx. used is true when the
                    // temporary name occurs anywhere in the second plan's text.
                    IndexMeasure(ddl.replace(name, "${probe.table}_${probe.columns.joinToString("_")}_idx"), cost(before), cost(after), name in after, before, after)
                } catch (e: SQLException) {
                    throw DataSourceException("DATABASE_ERROR", e.message ?: "The database refused.", 400)
                } finally {
                    // Rolling back in finally drops the index on success and failure alike. A
                    // CREATE INDEX without CONCURRENTLY can run inside this transaction.
                    c.rollback()
                }
            }
        }
    }

    private fun plan(c: Connection, query: String): String =
        c.createStatement().use { st -> st.executeQuery("EXPLAIN (FORMAT JSON) $query").use { rs -> rs.next(); rs.getString(1) } }

    /**
     * PostgreSQL's JSON plan is an array of one object whose Plan node holds the root's Total
     * Cost, the planner's estimate in its own units.
     */
    private fun cost(plan: String) = Json.mapper.readTree(plan)[0]["Plan"]["Total Cost"].asDouble()

    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
}
