/*
 * Builds the three tools an AI agent uses to read one kept connection: list its tables and views,
 * describe one table, and run one statement. The first two go through the connection manager's
 * shared JDBC connection. The query tool opens a connection of its own. Each tool's text answer
 * goes to [used] first and then, unchanged, back to the agent.
 */
package com.altatix.datasource.agent

import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import com.altatix.datasource.connection.ConnectionManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The tools both database agents read a connection with; [used] hears each call with its SQL, if any. */
internal fun dbTools(connections: ConnectionManager, id: String, used: suspend (tool: String, sql: String?, result: String) -> Unit): List<AgentTool> = listOf(
    AgentTool("tables", "Tables", "Lists the tables and views of the database.", JsonObjectSchema.builder().build()) {
        Json.write(connections.objects(id)).also { r -> used("tables", null, r) }
    },
    AgentTool("describe", "Describe", "The columns, primary key and indexes of one table.",
        JsonObjectSchema.builder().addStringProperty("table").addStringProperty("schema").required("table").build()) { args ->
        Json.write(connections.table(id, args["schema"]?.asString().orEmpty(), args["table"].asString())).also { r -> used("describe", null, r) }
    },
    AgentTool("query", "Query", "Runs one read-only SQL statement (EXPLAIN too) and answers at most $ROWS rows as JSON.",
        JsonObjectSchema.builder().addStringProperty("sql").required("sql").build()) { args ->
        val sql = args["sql"].asString()
        readOnly(connections, id, sql).also { r -> used("query", sql, r) }
    },
)

/**
 * Set as Statement.maxRows, so the driver drops rows past the fiftieth; the tool does not read and
 * cut them itself.
 */
private const val ROWS = 50

// The statement runs in a read-only transaction that is rolled back, so the agent cannot change data.
private suspend fun readOnly(connections: ConnectionManager, id: String, sql: String): String = runInterruptible(Dispatchers.IO) {
    connections.connect(id).use { c ->
        c.autoCommit = false
        c.isReadOnly = true
        try {
            c.createStatement().use { st ->
                st.maxRows = ROWS
                // execute answers false for a statement with no result set, such as an UPDATE. Its
                // count is reported instead of rows, and the finally block still rolls the change
                // back.
                if (!st.execute(sql)) return@use "Updated ${st.updateCount} rows."
                st.resultSet.use { rs ->
                    val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                    // Each row becomes a map from column label to the value's text, with null
                    // staying null. The sequence ends at the first false from next, e.g. columns
                    // id and name give [{"id":"1","name":"a"}, ...].
                    val rows = generateSequence { if (rs.next()) columns.indices.associate { columns[it] to rs.getObject(it + 1)?.toString() } else null }.toList()
                    Json.write(rows)
                }
            }
        } finally {
            c.rollback()
        }
    }
}
