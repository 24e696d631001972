/*
 * Finds a folder's API in two ways. One is OpenAPI or Swagger files, picked by file name and
 * parsed with swagger-parser. The other is routes scraped line by line from source files with
 * regexes. generate returns a named spec as a map, or builds a minimal OpenAPI 3.1 document from
 * the scraped routes. handler finds a route's source lines, describe sends them to the model, and
 * export serialises what generate returns. Every workspace read needs a root folder open.
 */
package com.altatix.apidoc

import com.altatix.ai.AiModels
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.workspace.WorkspaceManager
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Json31
import io.swagger.v3.core.util.Yaml31
import io.swagger.v3.parser.core.models.ParseOptions
import java.security.MessageDigest

data class ApiSpec(val path: String, val title: String, val version: String, val operations: Int)

data class ApiDocument(val source: String, val operations: Int, val document: Map<String, Any?>)

/** Where an operation is handled in the code. */
data class ApiHandler(val method: String, val path: String, val file: String, val line: Int, val code: String)

data class ApiDescription(val method: String, val path: String, val description: String)

/**
 * The folder's API: the OpenAPI specs it holds, read with swagger-parser, and a document drafted
 * from the routes its code declares (Express, Flask/FastAPI, Spring, Ktor and the like).
 */
class ApiDocManager(private val workspace: WorkspaceManager, private val models: () -> AiModels) {
    /**
     * A file that fails to parse is left out rather than failing the whole list.
     */
    suspend fun specs(): List<ApiSpec> = specFiles().mapNotNull { path ->
        val api = parse(workspace.file(path).decodeToString()) ?: return@mapNotNull null
        ApiSpec(path, api.info?.title.orEmpty(), api.info?.version.orEmpty(), api.paths.orEmpty().values.sumOf { it.readOperations().size })
    }

    suspend fun generate(request: ApiDocRequest = ApiDocRequest()): ApiDocument {
        // A named spec must be one of the files specFiles finds, so any other path is refused with
        // 404 before it is read.
        request.spec?.takeIf { it.isNotBlank() }?.let { spec ->
            if (spec !in specFiles()) throw ApiDocException(404, "$spec is not an API spec of this folder.")
            val api = parse(workspace.file(spec).decodeToString()) ?: throw ApiDocException(422, "$spec is not an OpenAPI or Swagger document.")
            @Suppress("UNCHECKED_CAST")
            val document = Json31.mapper().convertValue(api, LinkedHashMap::class.java) as Map<String, Any?>
            return ApiDocument(spec, api.paths.orEmpty().values.sumOf { it.readOperations().size }, document)
        }
        val routes = routes()
        if (routes.isEmpty()) throw ApiDocException(422, "No HTTP routes were found in this folder's code.")
        val paths = sortedMapOf<String, MutableMap<String, Any?>>()
        for (r in routes) {
            // Each {name} placeholder becomes a required string path parameter, e.g.
            // /users/{id}/posts/{postId} yields id and postId.
            val params = Regex("\\{(\\w+)}").findAll(r.path).map { mapOf("name" to it.groupValues[1], "in" to "path", "required" to true, "schema" to mapOf("type" to "string")) }.toList()
            // sortedMapOf orders the paths alphabetically. Methods on one path keep the order
            // their routes were found.
            paths.getOrPut(r.path) { linkedMapOf() }[r.method.lowercase()] = mapOf(
                "summary" to "${r.method} ${r.path}",
                "description" to "Handled in ${r.file}:${r.line}",
                "parameters" to params,
                "responses" to mapOf("200" to mapOf("description" to "OK")),
            )
        }
        // The title falls back to the open folder's name, then to API.
        val title = request.title?.takeIf { it.isNotBlank() } ?: workspace.root?.fileName?.toString() ?: "API"
        return ApiDocument("code", routes.size, mapOf("openapi" to "3.1.0", "info" to mapOf("title" to title, "version" to "0.0.0"), "paths" to paths))
    }

    suspend fun handler(method: String, path: String): ApiHandler {
        // The method matches in any case, but the path must match exactly in the {param} form that
        // routes produces.
        val route = routes().firstOrNull { it.method.equals(method, true) && it.path == path }
            ?: throw ApiDocException(404, "No handler of $method $path was found in the code.")
        val lines = workspace.file(route.file).decodeToString().lines()
        val code = lines.subList(route.line - 1, minOf(lines.size, route.line + 14)).joinToString("\n")
        return ApiHandler(route.method, route.path, route.file, route.line, code)
    }

    suspend fun describe(request: OperationDescriptionRequest): ApiDescription {
        val handler = handler(request.method, request.path)
        val text = models().ask(ROLE, "${handler.method} ${handler.path}, handled in ${handler.file}:\n${handler.code}").text
        return ApiDescription(handler.method, handler.path, text.trim())
    }

    suspend fun export(request: ApiDocRequest, format: String): String {
        val document = generate(request).document
        // Only yaml or yml give YAML; any other format string gives pretty-printed JSON.
        return if (format == "yaml" || format == "yml") Yaml31.mapper().writeValueAsString(document)
        else Json31.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(document)
    }

    /** Changes whenever a file of the index changes, so a draft kept for an older state is redrafted. */
    fun fingerprint(): String {
        // The fingerprint comes from each indexed file's path, size and modification time, never
        // its contents. Sorting by path keeps it independent of map order, and the hex digest is
        // cut to 16 characters.
        val digest = MessageDigest.getInstance("SHA-256")
        workspace.index.files.values.sortedBy { it.path }.forEach { digest.update("${it.path}:${it.size}:${it.modified}\n".toByteArray()) }
        return digest.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    private suspend fun specFiles(): List<String> {
        if (workspace.root == null) throw ApiDocException(404, "Open a folder to read its API.")
        // Matches the lowercased file name, e.g. openapi.yaml, swagger-v2.json or api-docs.yml.
        // Files under dependency and build folders are skipped.
        return workspace.tree().files.filter { SPEC.matches(it.substringAfterLast('/').lowercase()) && !IGNORED.containsMatchIn(it) }
    }

    private fun parse(text: String) = runCatching {
        // With isResolve false, $ref references are left as written and not fetched. Any exception
        // or a missing model gives null.
        OpenAPIParser().readContents(text, null, ParseOptions().apply { isResolve = false }).openAPI
    }.getOrNull()

    private data class Route(val method: String, val path: String, val file: String, val line: Int)

    private suspend fun routes(): List<Route> {
        if (workspace.root == null) throw ApiDocException(404, "Open a folder to read its API.")
        val found = mutableListOf<Route>()
        // Only files with a listed extension outside ignored folders are read. Each line is
        // matched on its own, so a route counts only when its call and path share one line.
        for (file in workspace.tree().files.filter { it.substringAfterLast('.') in CODE && !IGNORED.containsMatchIn(it) }) {
            workspace.file(file).decodeToString().lines().forEachIndexed { i, line ->
                for (m in ROUTE.findAll(line)) {
                    // Groups 1 and 2 come from the call form, groups 3 and 4 from the Mapping
                    // annotation. A plain RequestMapping is counted as GET.
                    val method = (m.groups[1] ?: m.groups[3])!!.value.uppercase().let { if (it == "REQUEST") "GET" else it }
                    val path = (m.groups[2] ?: m.groups[4])!!.value
                        .replace(Regex(":(\\w+)"), "{$1}").replace(Regex("<(?:\\w+:)?(\\w+)>"), "{$1}")
                    found += Route(method, path, file, i + 1)
                }
                ROUTE_DECORATOR.find(line)?.let { m ->
                    val methods = Regex("['\"](\\w+)['\"]").findAll(m.groupValues[2]).map { it.groupValues[1].uppercase() }.toList().ifEmpty { listOf("GET") }
                    methods.forEach { found += Route(it, m.groupValues[1].replace(Regex("<(?:\\w+:)?(\\w+)>"), "{$1}"), file, i + 1) }
                }
            }
        }
        // For each method and path pair, the first route found is kept.
        return found.distinctBy { it.method to it.path }
    }

    private companion object {
        const val ROLE = "You document HTTP APIs. Say in a few sentences what this operation does, what it takes and what it answers."
        val SPEC = Regex("(openapi|swagger|api-docs?)([._-][\\w.-]*)?\\.(json|ya?ml)")
        val IGNORED = Regex("(?:^|/)(?:node_modules|build|dist|vendor|\\.venv|venv|target)/")
        val CODE = setOf("js", "ts", "mjs", "cjs", "jsx", "tsx", "py", "java", "kt", "go", "rb", "php")
        // app.get('/x'), router.post("/x"), @app.get("/x"), get("/x") in Ktor; or Spring's @GetMapping("/x").
        val ROUTE = Regex("(?:^|[\\s.@(])(get|post|put|delete|patch)\\(\\s*['\"`](/[^'\"`]*)['\"`]|@(Get|Post|Put|Delete|Patch|Request)Mapping\\(\\s*(?:(?:value|path)\\s*=\\s*)?\"(/[^\"]*)\"", RegexOption.IGNORE_CASE)
        // Flask's @app.route("/x", methods=["POST"]).
        val ROUTE_DECORATOR = Regex("\\.route\\(\\s*['\"](/[^'\"]*)['\"](.*)")
    }
}
