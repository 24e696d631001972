package com.altatix.cli

import com.altatix.languagehost.ServerWarmer

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each non-empty root, warms the language server via [ServerWarmer] with the workspace's current file tree.
 * Failures are ignored.
 */
internal class WarmCollector(
    private val scope: CoroutineScope,
    private val app: App,
) : FlowCollector<String> {
    /**
     * Empty roots are dropped. The file tree is read fresh for each root.
     */
    override suspend fun emit(value: String) {
        if (value.isEmpty()) return
        // runCatching discards any failure from warming, so a failed root does not end collection.
        scope.runCatching {
            app.warmer.warm(Path.of(value), app.workspace.tree().files)
        }
    }
}
