/*
 * Collects folder paths from a flow and, for each non-empty path, calls the compiler's units with
 * the workspace's current file list.
 */
package com.altatix.cli

import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector

/** Lists the units of each folder that finishes indexing, so the warnings tab sees its builds. */
internal class FoundBuildsCollector(private val app: App) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isEmpty()) return
        // A folder whose build files cannot be read just shows no builds.
        runCatching { app.compiler.units(Path.of(value), app.workspace.tree().files) }
    }
}
