/*
 * Lists a folder's saved tests and tells Playwright specs from Maestro flows. TestSuite walks the
 * .maestro and .playwright folders, names each file by its path relative to root, keeps spec files
 * and YAML flows, and pairs each with its latest run from the history by that path. FlowTargets
 * decides which addresses count as this machine.
 */
package com.altatix.findbugs.suite

import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.streams.toList

/** Tells Playwright specs from Maestro flows. */
object SpecHeader {
    /**
     * Matches names such as login.spec.ts or cart.test.mjs, anywhere the path ends that way.
     */
    private val SPEC = Regex("\\.(spec|test)\\.(ts|js|mjs|cjs)$")
    private val IMPORT = Regex("""(from\s+|require\(\s*)['"]@playwright/test['"]""")

    fun isSpec(path: String): Boolean = SPEC.containsMatchIn(path)

    fun looksLikeSpec(source: String): Boolean = IMPORT.containsMatchIn(source)
}

/** A saved test of the folder with the verdict of its last run. */
data class TestFlow(val path: String = "", val kind: String = "", val last: RunEvidence? = null)

/** The saved tests of a folder: Maestro flows under `.maestro/` and Playwright specs under `.playwright/`. */
object TestSuite {
    fun flows(root: Path, history: RunHistory): List<TestFlow> {
        val runs = history.of(root)
        return listOf(".maestro", ".playwright").map(root::resolve).filter(Files::isDirectory).flatMap { dir ->
            Files.walk(dir, 8).use { paths -> paths.filter { it.isRegularFile() }.toList() }
        }.mapNotNull { file ->
            val path = root.relativize(file).toString()
            val kind = when {
                // The spec check comes first, so a spec name is never taken for a flow; other
                // files are dropped.
                SpecHeader.isSpec(path) -> "spec"
                file.extension in setOf("yaml", "yml") -> "flow"
                else -> return@mapNotNull null
            }
            // Runs are newest first, so the first of this path is its last run.
            TestFlow(path, kind, runs.firstOrNull { it.flow == path })
        }.sortedBy { it.path }
    }
}

/** Where flows may go. */
object FlowTargets {
    /** An http(s) address on this machine. */
    fun local(url: String): Boolean {
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && uri.host?.lowercase() in setOf("localhost", "127.0.0.1", "[::1]", "::1")
    }
}
