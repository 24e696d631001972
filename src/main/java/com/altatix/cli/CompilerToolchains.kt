package com.altatix.cli

import java.nio.file.Path

/** Provides compiler toolchains for a project unit. */
internal class CompilerToolchains(private val app: App) : suspend (Path, String) -> Map<String, String> {
    /**
     * Passes root and unit unchanged to the app's environments and caches nothing here.
     */
    override suspend operator fun invoke(root: Path, unit: String): Map<String, String> =
        app.environments.toolchains(root, unit)
}
