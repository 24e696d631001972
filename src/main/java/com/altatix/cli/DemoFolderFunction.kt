/*
 * Non-suspending path-to-path function that delegates each call to the app's demoFolder.
 */
package com.altatix.cli

import java.nio.file.Path

private class DemoFolderFunction(private val app: App) : (Path) -> Path {
  override fun invoke(path: Path): Path = app.demoFolder(path)
}
