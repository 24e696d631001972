/*
 * Data shapes for a code map: files with their module, category and line count, call counts
 * between files, and the views, inspections, overview, health and domain records built from them.
 * CodeMap is the only one with logic: layerOf sorts a file into a layer by words in its path,
 * while CodeMapManager builds and stores the rest.
 */
package com.altatix.codemap

import com.altatix.client.response.SymbolResponse

/**
 * module is the file's first two folders and category one of code, test, doc or config, as
 * CodeMapManager derives them; language is null when the index gives none.
 */
data class MapFile(val path: String, val module: String, val category: String, val lines: Int, val language: String?)

/** [calls] counts the calls from functions of [from] into functions of [to]. */
data class FileLink(val from: String, val to: String, val calls: Int)

/** The folder's files grouped into modules, with the calls between files, read off the index. */
data class CodeMap(val files: Map<String, MapFile>, val fileLinks: List<FileLink>) {
    /** A coarse architectural layer, guessed from the path's words. */
    fun layerOf(file: MapFile): String {
        val path = file.path.lowercase()
        // Non-code files keep their category as the layer. For code the first LAYERS entry with a
        // word anywhere in the lowercased path wins, so src/api/userService.kt is interface, not
        // service; a path with no word is core. Matching is by substring, so lib also hits
        // library.
        return if (file.category != "code") file.category else LAYERS.firstOrNull { (_, words) -> words.containsMatchIn(path) }?.first ?: "core"
    }

    /**
     * Order matters, since earlier layers win when several match.
     */
    private companion object {
        val LAYERS = listOf(
            "interface" to Regex("controller|route|handler|api|view|page|component|screen|cli"),
            "service" to Regex("service|manager|usecase|domain"),
            "data" to Regex("model|entity|repo|dao|db|schema|store|migration"),
            "shared" to Regex("util|helper|common|shared|lib"),
        )
    }
}

/**
 * id is a file path or a module name, by the view's level; layer is the most common layer of its
 * files, files and lines are totals.
 */
data class MapNode(val id: String, val module: String, val layer: String, val files: Int, val lines: Int)

/**
 * truncated is true when more nodes existed than the limit kept.
 */
data class MapView(val level: String, val scope: String, val nodes: List<MapNode>, val links: List<FileLink>, val truncated: Boolean)

data class FileOnMap(val file: MapFile, val layer: String, val usedBy: List<FileLink>, val uses: List<FileLink>, val symbols: List<SymbolResponse>)

/**
 * fingerprint ties the summary to the file versions it was written from; at is milliseconds since
 * the epoch.
 */
data class Summary(val text: String = "", val fingerprint: String = "", val focus: String? = null, val at: Long = 0)

/**
 * stale is true when a kept summary exists but its files changed since; summarizing is true while
 * a summary job runs for this path.
 */
data class Inspection(
    val path: String, val folder: Boolean, val section: String, val files: List<String>, val lines: Int,
    val usedBy: List<FileLink>, val uses: List<FileLink>, val symbols: List<SymbolResponse>,
    val summary: String?, val focus: String?, val stale: Boolean, val summarizing: Boolean,
)

/**
 * files runs from from to to, both ends included, and is empty when no chain joins them.
 */
data class MapPath(val from: String, val to: String, val files: List<String>)

data class MapSearch(val query: String, val files: List<String>, val symbols: List<SymbolResponse>)

/** A job that writes one text per module (explanations, knowledge); [texts] is what it wrote so far. */
data class ModuleTexts(val running: Boolean, val done: Int, val total: Int, val texts: Map<String, String>, val hidden: Set<String> = emptySet())

/**
 * entries are likely entry point files, shallowest first, and modules the largest by lines, each
 * capped at ten.
 */
data class StartPoints(val readme: String?, val entries: List<String>, val modules: List<String>)

data class Brand(val name: String, val website: String?)

/**
 * languages counts files per language; revision rises with each change to the kept explanations so
 * clients can tell when to reload.
 */
data class Overview(
    val brand: Brand, val description: String, val languages: Map<String, Int>, val files: Int, val modules: Int,
    val explanations: Map<String, String>, val guides: List<String>, val revision: Long,
)

data class Patterns(val frameworks: List<String>, val practices: List<String>)

/**
 * Per module, per author, how many changed files the git log lists, so one commit touching three
 * files of a module counts three.
 */
data class People(val apps: Map<String, Map<String, Int>>)

data class HealthInput(val id: String = "", val text: String = "", val at: Long = 0)

/**
 * A blank ruling is never kept; setting one removes the finding's ruling.
 */
data class Ruling(val ruling: String = "", val note: String = "")

/**
 * id is built from the kind and the path or modules, so it stays the same across checks and a
 * ruling stays with its finding.
 */
data class Finding(val id: String, val kind: String, val title: String, val files: List<String>, val ruling: Ruling?)

data class Health(val revision: Long, val checkedAt: Long, val summary: String?, val findings: List<Finding>, val inputs: List<HealthInput>)

/** What is kept of the health between checks: the user's inputs, rulings and the model's last summary. */
data class HealthKept(val inputs: List<HealthInput> = emptyList(), val rulings: Map<String, Ruling> = emptyMap(), val summary: String? = null, val checkedAt: Long = 0)

data class Domain(val name: String = "", val modules: List<String> = emptyList())

/**
 * Replaced as a whole each time the model regroups the modules.
 */
data class Domains(val domains: List<Domain> = emptyList())
