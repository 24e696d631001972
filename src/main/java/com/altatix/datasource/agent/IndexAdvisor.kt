/*
 * Runs AI index reviews of a connection in the background and lets callers follow or stop them.
 * review() checks that the connection exists, records a Run whose event list starts with a start
 * event, and launches the agent on a supervisor scope so one failed review does not cancel the
 * others. Tool calls and the final answer, error or stop are appended to the run's state flow.
 * events() replays that list and follows it up to the event marked end, and stop() cancels the
 * job. Runs are kept in memory by run id, each tied to its connection id.
 */
package com.altatix.datasource.agent

import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.response.SearchResponse
import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import com.altatix.ai.agent.AgentTool
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class IndexReview(val run: String, val connection: String, val startedAt: Long)

/** A step of a review: start, a tool the advisor used, its answer, error, stopped; [end] marks the last. */
data class IndexAdvisorEvent(val type: String, val text: String?, val tool: String? = null, val at: Long = System.currentTimeMillis(), val end: Boolean = false)

/**
 * Reviews a connection's indexes with the AI: it reads the schema and plans, and searches the
 * code for the queries the app makes through [search], then proposes indexes to add or drop.
 */
class IndexAdvisor(
    private val connections: ConnectionManager,
    private val models: () -> AiModels,
    private val search: suspend (String) -> SearchResponse,
) {
    /**
     * The connection id is checked by find, and the event list only ever grows. The job is set
     * right after launch.
     */
    private class Run(val connection: String, val events: MutableStateFlow<List<IndexAdvisorEvent>>, var job: Job? = null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val runs = ConcurrentHashMap<String, Run>()

    fun review(id: String): IndexReview {
        /**
         * Throws the 404 for an unknown connection before any run is recorded or launched.
         */
        connections.kept(id)
        val review = IndexReview(UUID.randomUUID().toString(), id, System.currentTimeMillis())
        val run = Run(id, MutableStateFlow(listOf(IndexAdvisorEvent("start", "Reviewing the indexes."))))
        runs[review.run] = run
        run.job = scope.launch {
            val event = try {
                // The database tools report only the tool name and its SQL, so tables and describe
                // add a tool event with null text. Their results are not recorded.
                val tools = dbTools(connections, id) { tool, sql, _ -> add(run, IndexAdvisorEvent("tool", sql, tool)) } + searchTool(run)
                // The agent's final text becomes the last event. Every branch here sets end =
                // true, and that flag is what stops events().
                IndexAdvisorEvent("answer", models().run(listOf(SystemMessage.from(ROLE), UserMessage.from(ASK)), tools).text, end = true)
            } catch (e: CancellationException) {
                // stop() cancels the job, and the cancellation reaching the model call or a tool
                // ends up here as a stopped event, so the run still gets an end event.
                IndexAdvisorEvent("stopped", "The review was stopped.", end = true)
            } catch (e: Exception) {
                IndexAdvisorEvent("error", e.message ?: e.javaClass.simpleName, end = true)
            }
            add(run, event)
        }
        return review
    }

    /** Every event of the run so far, then the rest as they come, until its last. */
    fun events(id: String, run: String): Flow<IndexAdvisorEvent> = flow {
        var sent = 0
        // The list only grows, so a skipped state loses nothing: what is past [sent] goes out.
        emitAll(find(id, run).events.transformWhile { all ->
            val fresh = all.drop(sent).also { sent = all.size }
            fresh.forEach { emit(it) }
            // Collection continues while no sent event is the last one. The batch holding the end
            // event is emitted first and then the flow completes, also when an already finished
            // run is collected late.
            fresh.none { it.end }
        })
    }

    fun stop(id: String, run: String) {
        find(id, run).job?.cancel()
    }

    /**
     * A run id paired with another connection's id is treated the same as an unknown run.
     */
    private fun find(id: String, run: String) =
        runs[run]?.takeIf { it.connection == id } ?: throw DataSourceException("DATABASE_NOT_FOUND", "There is no review $run.", 404)

    /**
     * update retries its lambda on contention, so concurrent tool events are all kept and each
     * state is a new, longer list.
     */
    private fun add(run: Run, event: IndexAdvisorEvent) = run.events.update { it + event }

    private fun searchTool(run: Run) = AgentTool("search_code", "Search code", "Searches the open code folder, e.g. for the queries the app makes on a table.",
        JsonObjectSchema.builder().addStringProperty("query").required("query").build()) { args ->
        val query = args["query"].asString()
        add(run, IndexAdvisorEvent("tool", query, "search_code"))
        // The search text is recorded as a tool event before searching, and only the first 20 hits
        // go to the agent.
        Json.write(search(query).hits.take(20))
    }

    private companion object {
        const val ROLE = "You review the indexes of a database. Read its tables and their indexes, search the code for the " +
            "queries that use them, EXPLAIN those queries, and propose indexes to add or drop, each with its CREATE or DROP statement and why."
        const val ASK = "Review this database's indexes."
    }
}
