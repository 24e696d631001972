/*
 * Scans source text line by line for route definitions of a few web frameworks, React Router pages
 * and loopback origins; wants decides which paths are worth reading before scan gets their text.
 */
package com.altatix.demo.discover

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoOrigin

/** Finds what a demo can show in the source: API endpoints, pages and the local origins the app serves on. */
class CandidateScanner {
    /**
     * The extension is the text after the last dot, so a dotless Makefile counts as extension
     * Makefile and is skipped; the leading slash lets a top-level node_modules/ match.
     */
    fun wants(path: String): Boolean =
        path.substringAfterLast('.') in SOURCES && SKIP.none { "/$path".contains(it) }

    fun scan(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse {
        val candidates = mutableListOf<DemoCandidate>()
        val origins = linkedMapOf<String, DemoOrigin>()
        for ((path, text) in files) {
            text.lineSequence().forEachIndexed { i, line ->
                ENDPOINTS.forEach { (framework, regex) ->
                    regex.find(line)?.let { candidates += DemoCandidate("endpoint", it.groupValues[2], path, i + 1, framework, it.groupValues[1].lowercase()) }
                }
                // Line numbers are 1-based.
                PAGE.find(line)?.let { candidates += DemoCandidate("page", it.groupValues[1], path, i + 1, "react-router") }
                // Each origin is kept once, with the first file it was seen in, in first-seen
                // order.
                ORIGIN.findAll(line).forEach { origins.putIfAbsent(it.value, DemoOrigin(it.value, path)) }
            }
        }
        return DemoCandidatesResponse(candidates, origins.values.toList(), truncated)
    }

    private companion object {
        val SOURCES = setOf("js", "jsx", "ts", "tsx", "py", "java", "kt", "go", "rb", "env", "json", "yml", "yaml", "properties")
        val SKIP = listOf("/node_modules/", "/.git/", "/dist/", "/build/", "/target/")
        // Express/Koa style calls, Flask/FastAPI decorators and Spring mappings; group 1 is the method, group 2 the path.
        val ENDPOINTS = listOf(
            "express" to Regex("""\b(?:app|router)\.(get|post|put|patch|delete)\(\s*['"`](/[^'"`]*)"""),
            "flask" to Regex("""@\w+\.(get|post|put|patch|delete|route)\(\s*['"](/[^'"]*)"""),
            "spring" to Regex("""@(Get|Post|Put|Patch|Delete)Mapping\(\s*(?:value\s*=\s*)?"(/[^"]*)"""),
        )
        val PAGE = Regex("""<Route\s[^>]*path=["'](/[^"']*)""")
        val ORIGIN = Regex("""https?://(?:localhost|127\.0\.0\.1):\d+""")
    }
}
