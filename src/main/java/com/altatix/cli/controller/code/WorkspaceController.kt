/*
 * Exposes the code workspace over HTTP: register attaches Ktor GET and POST routes that read query
 * parameters or JSON bodies, pass them to WorkspaceManager or to a GraphQueries built over that
 * same manager, and write the result back with call.json or call.bytes. Errors leave as
 * WorkspaceException with a status code: 404 when a lookup returns null, 400 for missing input,
 * 403 when a release is refused, and 409 while a folder is still indexing. The controller keeps no
 * per-request state beyond its manager, graph and hint lookup. The companion holds the raw path
 * prefix and a table from file extension to content type.
 */
package com.altatix.cli.controller.code

import com.altatix.client.request.NewProjectRequest
import com.altatix.client.request.OpenRequest
import com.altatix.client.request.OriginRequest
import com.altatix.client.request.ParseRequest
import com.altatix.client.request.ProjectForgetRequest
import com.altatix.client.request.ResolveNamesRequest
import com.altatix.http.bytes
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.logindexer.OriginQuery
import com.altatix.logindexer.RunHints
import com.altatix.workspace.GraphQueries
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import io.ktor.server.application.install
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.request.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.nio.file.Path

/**
 * The manager is internal, so other code in the module can reach it. runHints is a suspend lookup
 * from a run id to hints; only the origin route calls it, and a caller may pass its own.
 */
class WorkspaceController(
    internal val workspace: WorkspaceManager,
    private val runHints: suspend (runId: String) -> RunHints? = defaultRunHints,
) {
    /**
     * Built once, over the same manager the routes call directly.
     */
    private val graph = GraphQueries(workspace)

    fun register(routes: Route) {
        with(routes) {
            get("/api/graph") { call.json(graph.summary()) }
            get("/api/graph/counts") { call.json(graph.counts()) }
            get("/api/graph/functions") {
                // A blank file parameter is passed on as null rather than as an empty string.
                val file = call.query("file").takeUnless { it.isBlank() }
                // Leading and trailing slashes are stripped, so "/src/app/" becomes "src/app".
                val prefix = call.query("prefix").trim('/')
                val q = call.query("q")
                // A missing or non-numeric limit falls back to 200. No upper bound is applied
                // here.
                val limit = call.query("limit").toIntOrNull() ?: 200
                call.json(graph.functions(file, prefix, q, limit))
            }
            get("/api/graph/nodes") {
                // "a, ,b," yields ["a", "b"], and an empty parameter yields an empty list.
                val nodes = call.query("ids").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                call.json(graph.nodes(nodes))
            }
            get("/api/graph/around") {
                val id = call.query("id")
                call.json(
                    graph.around(id)
                        ?: throw WorkspaceException(404, "That function is not in the index")
                )
            }
            get("/api/graph/call-chain") {
                // "all" leaves the depth open; otherwise 1..20, default 2.
                val raw = call.query("depth")
                // Because the elvis applies after the clamp, "50" becomes 20, "0" becomes 1, and
                // "abc" skips the clamp and gets 2.
                val depth = if (raw == "all") null else raw.toIntOrNull()?.coerceIn(1, 20) ?: 2
                val id = call.query("id")
                val direction = call.query("direction")
                // A non-blank id wins. Otherwise the chain is looked up by position in a file.
                if (id.isNotBlank()) {
                    call.json(workspace.callChain(id, depth, direction))
                } else {
                    // A missing line becomes 0 and a missing character becomes -1. declaration is
                    // true only for exactly "1".
                    call.json(
                        workspace.callChainAt(
                            file = call.query("file"),
                            line = call.query("line").toIntOrNull() ?: 0,
                            character = call.query("character").toIntOrNull() ?: -1,
                            declaration = call.query("declaration") == "1",
                            depth = depth,
                            direction = direction,
                        )
                    )
                }
            }
            get("/api/graph/neighbourhood") {
                // The limit defaults to 160 when absent or unparsable.
                val limit = call.query("limit").toIntOrNull() ?: 160
                call.json(
                    graph.neighbourhood(call.query("id"), limit)
                        ?: throw WorkspaceException(404, "That function is not in the index")
                )
            }

            get("/api/status") { call.json(workspace.status()) }
            post("/api/rescan") {
                // forgetTree runs before both the full and the incremental branch.
                workspace.forgetTree()
                // Only full=1 triggers rebuild(true). Any other value rescans with reparse
                // enabled.
                val summary = if (call.query("full") == "1") {
                    workspace.rebuild(true)
                } else {
                    workspace.rescan(reparse = true)
                }
                // Both branches yield a value that summaryOf turns into the reply.
                call.json(GraphQueries.summaryOf(summary))
            }
            post("/api/open") {
                val request = call.body(OpenRequest::class.java)
                // The path is trimmed first, so a path of only spaces counts as empty and gets a
                // 400 before any Path is built.
                val requested = request.path.trim()
                if (requested.isEmpty()) throw WorkspaceException(400, "Choose a folder")
                // expandHome turns "~/code" into the user's home directory followed by "/code".
                val folder = Path.of(expandHome(requested))
                // The takeOver flag chooses takeOver over open, and both receive true as their
                // second argument.
                val summary = if (!request.takeOver) workspace.open(folder, true) else workspace.takeOver(folder, true)
                // The opened root is printed to standard output as well as returned.
                println("Opened ${summary.root}")
                call.json(GraphQueries.summaryOf(summary))
            }
            post("/api/new-project") {
                val request = call.body(NewProjectRequest::class.java)
                // A blank parent defaults to "~/Projects" and is then home-expanded. The name is
                // passed untrimmed.
                val parent = request.parent.trim().ifEmpty { "~/Projects" }
                val created = workspace.createProjectFolder(Path.of(expandHome(parent)), request.name)
                call.json(mapOf("path" to created.toString()))
            }
            post("/api/workspace/release") {
                // A missing header becomes an empty string. A false result from release turns into
                // a 403.
                if (!workspace.release(call.request.header("X-Wtfcode-Release").orEmpty())) {
                    throw WorkspaceException(403, "Not allowed")
                }
                call.json(mapOf("released" to true))
            }
            get("/api/dirs") { call.json(workspace.dirs(call.query("path").takeUnless { it.isBlank() })) }
            get("/api/tree") { call.json(workspace.tree()) }
            get("/api/file") { call.bytes(200, "text/plain; charset=utf-8", workspace.file(call.query("path"))) }

            // The tail segment captures the whole remaining path. PartialContent is installed only
            // on this subtree, so Range requests are honoured for raw downloads and not for the
            // API routes.
            route("/raw/{path...}") {
                install(PartialContent)
                get { serveRaw(this) }
            }

            get("/api/search") {
                val q = call.query("q")
                // A blank q is rejected with 400. The result limit defaults to 8.
                if (q.isBlank()) throw WorkspaceException(400, "q is required")
                call.json(workspace.search(q, call.query("limit").toIntOrNull() ?: 8))
            }
            get("/api/code") {
                val id = call.query("id")
                val span = if (id.isNotBlank()) {
                    workspace.code(id)
                } else {
                    val start = call.query("start").toIntOrNull()
                        ?: throw WorkspaceException(400, "id, or file with start and end, is required")
                    val file = call.query("file")
                    val end = call.query("end").toIntOrNull() ?: start
                    workspace.lines(file, start, end)
                }
                // A null span from either lookup becomes a 404.
                call.json(span ?: throw WorkspaceException(404, "That code is not in the index"))
            }
            get("/api/symbols") {
                // Duplicates collapse, so "fn,fn" gives {"fn"}. An empty set becomes null, which
                // means no kind filter is sent.
                val kinds = call.query("kinds").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet().takeIf { it.isNotEmpty() }
                call.json(workspace.symbols(call.query("q"), call.query("limit").toIntOrNull() ?: 50, kinds))
            }
            post("/api/symbols/resolve") {
                val request = call.body(ResolveNamesRequest::class.java)
                call.json(workspace.resolveNames(request.names, request.near))
            }
            post("/api/origin") {
                val request = call.body(OriginRequest::class.java)
                // A null or blank runId gives RunHints.NONE without calling runHints. NONE is also
                // used when the lookup returns null.
                val hints = request.runId?.takeIf { it.isNotBlank() }?.let { runHints(it) } ?: RunHints.NONE
                call.json(
                    workspace.origins(
                        OriginQuery(request.line, request.before, request.after, hints, request.limit)
                    )
                )
            }
            get("/api/definition") {
                call.json(workspace.definitions(call.query("name"), call.query("file").takeUnless { it.isBlank() }))
            }
            get("/api/outline") { call.json(workspace.outline(call.query("file"))) }
            get("/api/class") {
                call.json(
                    workspace.classInfo(call.query("id"))
                        ?: throw WorkspaceException(404, "That class is not in the index")
                )
            }
            get("/api/references") {
                call.json(
                    workspace.references(call.query("symbol"))
                        ?: throw WorkspaceException(404, "That function is not in the index")
                )
            }
            get("/api/files/kinds") { call.json(mapOf("kinds" to workspace.fileKinds())) }
            get("/api/usages/file") {
                val path = call.query("path")
                // Unlike the other flags, which test for "1", folder is on only for the exact
                // string "true".
                val folder = call.query("folder") == "true"
                call.json(
                    workspace.fileUsages(path, folder)
                        ?: throw WorkspaceException(409, "The folder is still being indexed")
                )
            }

            get("/api/projects") { call.json(workspace.projects()) }
            post("/api/projects/forget") {
                val request = call.body(ProjectForgetRequest::class.java)
                // The reply is the project list read after the forget, so it reflects the removal.
                workspace.forgetProject(request.path, request.deleteIndex)
                call.json(workspace.projects())
            }

            post("/api/parse") {
                val request = call.body(ParseRequest::class.java)
                call.json(workspace.parseSnippet(request.language, request.source))
            }
        }
    }

    /**
     * Only "~" alone or a "~/" prefix is expanded, so "~" becomes the home directory while
     * "~bob/x" and "a/~/b" are returned unchanged.
     */
    private fun expandHome(path: String): String {
        if (path == "~" || path.startsWith("~/")) {
            return System.getProperty("user.home") + path.removePrefix("~")
        }
        return path
    }

    companion object {
        /**
         * The same prefix the raw route is mounted under.
         */
        const val RAW = "/raw/"

        /**
         * Keys are lowercase extensions with no dot, and Map lookup is case-sensitive, so "PNG"
         * has no entry. Markdown is served as plain text.
         */
        val CONTENT_TYPES = mapOf(
            "html" to "text/html; charset=utf-8",
            "htm" to "text/html; charset=utf-8",
            "css" to "text/css; charset=utf-8",
            "js" to "text/javascript; charset=utf-8",
            "mjs" to "text/javascript; charset=utf-8",
            "json" to "application/json",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "ico" to "image/x-icon",
            "woff" to "font/woff",
            "woff2" to "font/woff2",
            "ttf" to "font/ttf",
            "txt" to "text/plain; charset=utf-8",
            "pdf" to "application/pdf",
            "avif" to "image/avif",
            "bmp" to "image/bmp",
            "md" to "text/plain; charset=utf-8",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "xlsm" to "application/vnd.ms-excel.sheet.macroEnabled.12",
            "mp4" to "video/mp4",
            "m4v" to "video/mp4",
            "webm" to "video/webm",
            "ogv" to "video/ogg",
            "mov" to "video/quicktime",
        )
    }
}
