/*
 * Data types for API endpoints and app pages, and ApiContract, which reads endpoints out of a
 * parsed OpenAPI-style document's "paths" map.
 */
package com.altatix.testpilot.scenario

data class ApiEndpoint(val method: String, val path: String, val file: String, val line: Int, val framework: String)

data class AppPage(val route: String, val file: String, val line: Int, val framework: String)

interface AppSource {
    suspend fun endpoints(): List<ApiEndpoint>
}

/** Reads an API document: a file of the folder, a loopback address, or "code" for one drafted from it. */
interface ApiDocs {
    suspend fun read(source: String): Map<String, Any?>
}

/** The operations an API document declares. */
data class ApiContract(val endpoints: List<ApiEndpoint>) {
    /**
     * Keeps the contract's endpoints first, then adds declared ones whose method and path aren't
     * already there. A GET /a found in both appears once, from the contract.
     */
    fun with(declared: List<ApiEndpoint>): List<ApiEndpoint> =
        endpoints + declared.filter { d -> endpoints.none { it.method == d.method && it.path == d.path } }

    companion object {
        val METHODS = listOf("get", "post", "put", "patch", "delete")

        fun of(source: String, document: Map<String, Any?>) = ApiContract(
            (document["paths"] as? Map<*, *>).orEmpty().flatMap { (path, item) ->
                METHODS.filter { (item as? Map<*, *>)?.get(it) != null }.map { ApiEndpoint(it.uppercase(), "$path", source, 0, "openapi") }
            },
        )
    }
}
