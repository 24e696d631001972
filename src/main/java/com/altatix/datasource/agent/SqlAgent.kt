/*
 * Answers one question about a connection by giving the AI the database tools and relaying each
 * step to a handler or an SSE stream. ask() always sends start first, then tool calls as they
 * happen, then the answer or an error, then done.
 */
package com.altatix.datasource.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.http.Sse
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage

data class SqlQuestion(val question: String = "")

/** One step of an answer: start, a tool used (with its [sql], if any, and [text] result), answer, error or done. */
data class SqlAgentEvent(val type: String, val text: String? = null, val sql: String? = null)

/** Answers questions about a connection's data by reading its schema and running read-only SQL through the AI. */
class SqlAgent(private val connections: ConnectionManager, private val models: () -> AiModels) {

    /**
     * Each event goes out with its type as the SSE event name.
     */
    suspend fun askStream(id: String, question: SqlQuestion, sse: Sse) = ask(id, question) { sse.send(it.type, it) }

    suspend fun ask(id: String, question: SqlQuestion, handler: suspend (SqlAgentEvent) -> Unit) {
        handler(SqlAgentEvent("start", question.question))
        try {
            val engine = connections.kept(id).request.engine
            // The handler sees each tool result cut to 20,000 characters, while the agent itself
            // gets the full text.
            val tools = dbTools(connections, id) { tool, sql, result -> handler(SqlAgentEvent(tool, result.take(RESULT_CHARS), sql)) }
            val answer = models().run(listOf(SystemMessage.from(ROLE.format(engine)), UserMessage.from(question.question)), tools)
            handler(SqlAgentEvent("answer", answer.text))
        } catch (e: AiFailure) {
            // Only AI and data source failures become error events followed by done. Any other
            // exception leaves ask without the done event.
            handler(SqlAgentEvent("error", e.message))
        } catch (e: DataSourceException) {
            handler(SqlAgentEvent("error", e.message))
        }
        handler(SqlAgentEvent("done"))
    }

    private companion object {
        const val RESULT_CHARS = 20_000
        /**
         * %s takes the engine id, e.g. postgres.
         */
        const val ROLE = "You answer questions about a %s database. Look at its tables, then query it with read-only SQL. " +
            "Answer briefly, with the SQL you used."
    }
}
