/*
 * Serves HTTP endpoints that list IDE keymaps, either from the manager's own settings or from an
 * uploaded archive. Each upload is saved into a new temporary folder and passed to the manager.
 * The folder is deleted afterward whether or not the request succeeds.
 */
package com.altatix.cli.controller.tool

import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.receiveFile
import com.altatix.idesettings.IdeSettingsManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class IdeSettingsController(
  private val settings: IdeSettingsManager,
) {
  fun register(routes: Route) {
    routes.get("/api/ide/keymaps") { call.json(settings.keymaps()) }
    routes.post("/api/ide/keymaps") {
      val folder = withContext(Dispatchers.IO) { Files.createTempDirectory("ide-settings-") }
      try {
        val archive = folder.resolve("settings.zip")
        call.receiveFile(archive, ARCHIVE_LIMIT)
        val name = call.query("name")
        // A missing or blank name query falls back to "settings.zip".
        call.json(settings.keymapsIn(archive, name.ifBlank { "settings.zip" }))
      } finally {
        // NonCancellable lets cleanup finish even when the request is cancelled.
        withContext(Dispatchers.IO + NonCancellable) { remove(folder) }
      }
    }
  }

  private fun remove(folder: Path) {
    // Deletes only the folder's direct entries, so the folder itself can be removed only while it
    // has no subfolders.
    Files.list(folder).use { files -> files.forEach(Files::deleteIfExists) }
    Files.deleteIfExists(folder)
  }

  private companion object {
    /**
     * 64 MiB, which is 67,108,864 bytes.
     */
    const val ARCHIVE_LIMIT = 64L * 1024 * 1024
  }
}
