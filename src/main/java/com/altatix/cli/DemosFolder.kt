package com.altatix.cli

import java.nio.file.Path

/** Resolves the demo folder for a workspace. */
internal class DemosFolder(private val app: App) : (Path) -> Path {
    /**
     * Looks the folder up through the app on every call and caches nothing.
     */
    override operator fun invoke(workspace: Path): Path = app.demoFolder(workspace)
}
