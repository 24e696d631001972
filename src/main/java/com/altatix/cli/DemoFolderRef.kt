/*
 * Adapts App.demoFolder into a plain (Path) -> Path function value.
 */
package com.altatix.cli

import java.nio.file.Path

private class DemoFolderRef(private val app: App) : (Path) -> Path {
    override fun invoke(root: Path): Path = app.demoFolder(root)
}
