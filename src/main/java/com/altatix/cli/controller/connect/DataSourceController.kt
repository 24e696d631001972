package com.altatix.cli.controller.connect

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.agent.IndexAdvisor
import com.altatix.datasource.agent.IndexMeasurement
import com.altatix.datasource.agent.SqlAgent
import com.altatix.datasource.agent.SqlQuestion
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.redis.RedisManager
import com.altatix.datasource.redis.RedisRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * The HTTP routes for database access:
 *
 *  - **Connections** ([ConnectionManager]): the engines this build can drive, the user's
 *    connections, parsing a connection URL, adding, checking, editing, deleting and disconnecting
 *    a connection, and browsing its objects and tables.
 *  - **Queries** ([QueryManager]): running SQL, reading the result one page at a time, and
 *    committing or rolling back.
 *  - **Indexes** ([IndexAdvisor], [IndexMeasurement]): reviewing a connection's indexes and
 *    measuring a proposed index.
 *  - **Agent** ([SqlAgent]): asking a question about a connection.
 *  - **Redis** ([RedisManager]): browsing keys and running one command.
 *
 * Everything connection-specific is keyed on the connection id in the path.
 */
class DataSourceController(
    private val connections: ConnectionManager,
    private val queries: QueryManager,
    internal val agent: SqlAgent,
    private val indexAdvisor: IndexAdvisor,
    private val indexMeasurement: IndexMeasurement,
    private val redis: RedisManager,
) {
    fun register(routes: Route) {
        // --- the engines this build can drive, for the connection picker to render ---

        routes.get("/api/database/engines") {
            call.json(connections.engines())
        }

        // --- the connections a user has so far ---

        routes.get("/api/database/connections") {
            call.json(connections.list())
        }

        routes.get("/api/database/found") {
            call.json(connections.found())
        }

        // Turns a pasted connection URL into a connection request, or answers 404 when it is not
        // one this app reads.
        routes.post("/api/database/parse") {
            // The url field defaults to the empty string, so a body without it still parses and
            // reaches parse() instead of failing in deserialisation.
            val url = call.body<ParseRequest>(FORM).url
            call.json(
                connections.parse(url)
                    ?: throw DataSourceException(
                        status = 404,
                        code = "DATABASE_REQUEST",
                        message = "That is not a connection URL this app reads: " +
                            "postgres://, mysql://, jdbc:… or a .db file.",
                    ),
            )
        }

        routes.post("/api/database/connections") {
            val request = call.body<ConnectionRequest>(FORM)
            call.json(connections.create(request))
        }

        routes.post("/api/database/connections/check") {
            val request = call.body<ConnectionCheckRequest>(FORM)
            call.json(connections.check(request))
        }

        // Edits a kept connection.
        routes.put("/api/database/connections/{id}") {
            val id = call.id()
            val request = call.body<ConnectionRequest>(FORM)
            call.json(connections.update(id, request))
        }

        routes.delete("/api/database/connections/{id}") {
            connections.delete(call.id())
            // Every body here is the same fixed acknowledgement; delete() returns nothing that is
            // sent back.
            call.json(mapOf("deleted" to true))
        }

        // Disconnects without deleting the connection.
        routes.post("/api/database/connections/{id}/disconnect") {
            connections.disconnect(call.id())
            call.json(mapOf("disconnected" to true))
        }

        // --- explorer ---

        routes.get("/api/database/connections/{id}/objects") {
            call.json(connections.objects(call.id()))
        }

        routes.get("/api/database/connections/{id}/table") {
            val id = call.id()
            val schema = call.query("schema")
            val name = call.query("name")
            call.json(connections.table(id, schema, name))
        }

        // --- index advisor ---
        //
        // The first POST starts a review and answers with it; a second request streams the run's
        // events, and a DELETE on the run stops it.

        routes.post("/api/database/connections/{id}/indexes/review") {
            call.json(indexAdvisor.review(call.id()))
        }

        routes.post("/api/database/connections/{id}/indexes/reviews/{run}") {
            val id = call.id()
            // A missing run parameter is passed on as the empty string, just as a missing id is.
            val run = call.parameters["run"] ?: ""
            // Each event goes out with its own type as the SSE event name, so the client can
            // listen per type rather than parse every message.
            call.sse(indexAdvisor.events(id, run), 1000L) { event -> send(event.type, event) }
        }

        routes.delete("/api/database/connections/{id}/indexes/reviews/{run}") {
            indexAdvisor.stop(call.id(), call.parameters["run"] ?: "")
            call.json(mapOf("stopped" to true))
        }

        // Measures a proposed index against this connection.
        routes.post("/api/database/connections/{id}/indexes/measure") {
            val id = call.id()
            // A proposed index can be long, so it is read under the statement limit, not the form
            // limit.
            val request = call.body<IndexProbe>(STATEMENT)
            call.json(indexMeasurement.measure(id, request))
        }

        // --- agent ---

        // Asking streams its progress as server-sent events rather than answering once.
        routes.post("/api/database/connections/{id}/ask") {
            val id = call.id()
            val question = call.body<SqlQuestion>(STATEMENT)
            // The agent gets the open stream itself and writes its own events to it, so this
            // handler sends nothing after the call returns.
            call.sse { agent.askStream(id, question, this) }
        }

        // --- redis ---

        routes.get("/api/database/connections/{id}/redis/keys") {
            val id = call.id()
            val pattern = call.query("pattern")
            val cursor = call.query("cursor")
            call.json(redis.keys(id, pattern, cursor))
        }

        routes.get("/api/database/connections/{id}/redis/key") {
            val id = call.id()
            val key = call.query("name")
            // An empty "next" value is passed on as null, so the first read of a key and a
            // continued read are told apart by null alone.
            val next = call.query("next").ifEmpty { null }
            call.json(redis.key(id, key, next))
        }

        // A command is read under the statement limit, since it may carry a large value.
        routes.post("/api/database/connections/{id}/redis/command") {
            val id = call.id()
            val request = call.body<RedisRequest>(STATEMENT)
            call.json(redis.run(id, request))
        }

        // --- queries ---

        routes.post("/api/database/queries") {
            val request = call.body<QueryRequest>(STATEMENT)
            call.json(queries.run(request))
        }

        // Under /queries the {id} segment names a query, not a connection, but id() reads it the
        // same way because both routes call the parameter "id".
        routes.post("/api/database/queries/{id}/next") {
            call.json(queries.next(call.id()))
        }

        routes.post("/api/database/queries/{id}/commit") {
            call.json(queries.commit(call.id()))
        }

        routes.post("/api/database/queries/{id}/rollback") {
            call.json(queries.rollback(call.id()))
        }

        routes.delete("/api/database/queries/{id}") {
            queries.close(call.id())
            call.json(mapOf("closed" to true))
        }
    }

    /**
     * A missing path parameter becomes the empty string instead of failing here, so every manager
     * receives a String and decides for itself what an unknown id means.
     */
    private fun ApplicationCall.id(): String = parameters["id"] ?: ""

    /** A connection URL pasted into the add dialog. */
    private data class ParseRequest(
        val url: String = "",
    )

    /** Request body size limits. */
    private companion object {
        /** A form body: a URL and a couple of labels. */
        const val FORM = 16_000

        /** A body carrying a SQL statement, a question or an index definition. */
        const val STATEMENT = 1_000_000
    }
}
