/*
 * Builds a graph of the folder's projects on the IO dispatcher, with module edges and dependency
 * edges between them.
 */
package com.altatix.buildgraph

import com.altatix.client.response.BuildEdgeResponse
import com.altatix.client.response.BuildGraphResponse
import com.altatix.client.response.BuildNodeResponse
import com.altatix.compiler.structure.projects
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The folder's projects as a graph: which build holds which module, and which project uses which. */
class BuildGraphManager {
    suspend fun graph(root: Path, files: List<String>): BuildGraphResponse = withContext(Dispatchers.IO) {
        val all = projects(root, files, nested = true)
        // Module edges go from the enclosing project to the module. For example, with projects of
        // one kind in ., app and app/core, app/core gets its edge from app, the longest enclosing
        // dir, and . gets none.
        val nodes = all.map { BuildNodeResponse(it.id, it.name, it.kind, it.dir) }
        // A module belongs to the nearest enclosing project of its kind.
        val modules = all.mapNotNull { p ->
            all.filter { o -> o.kind == p.kind && o.dir != p.dir && (o.dir == "." || p.dir.startsWith("${o.dir}/")) }
                .maxByOrNull { it.dir.length }?.let { BuildEdgeResponse(it.id, p.id, "module") }
        }
        // Dependencies are matched by name to coordinates, and when two projects share a
        // coordinate the last one wins. A project's dependency on itself is dropped by the
        // identity check, and distinct removes repeated edges.
        val byCoordinate = all.associateBy { it.coordinate }
        val uses = all.flatMap { p ->
            p.dependencies.mapNotNull { d -> byCoordinate[d.name]?.takeIf { it !== p }?.let { BuildEdgeResponse(p.id, it.id, "dependency") } }
        }.distinct()
        BuildGraphResponse(nodes, modules + uses)
    }
}
