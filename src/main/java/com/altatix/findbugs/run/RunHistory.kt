/*
 * Keeps each run as run.json in its own folder under runs, named by the run id, beside the console
 * and pictures other code writes there. The id pattern is checked before any path is built. of
 * scans every run folder and keeps those whose root string equals the folder's.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.Stored
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** The runs kept under `<data>/runs/<id>/`: the verdict in run.json beside the run's console and pictures. */
class RunHistory(private val data: Path) {
    fun folder(id: String): Path {
        // Only letters, digits and '-' up to 64 characters, so an id with '/' or '.' can never
        // point outside runs.
        require(ID.matches(id)) { "That is not a run id." }
        return data.resolve("runs").resolve(id)
    }

    fun find(id: String): RunEvidence? =
        if (ID.matches(id)) Stored.read(folder(id).resolve(FILE), RunEvidence::class.java) else null

    fun save(run: RunEvidence) = Stored.write(folder(requireNotNull(run.id) { "A run is kept by its id." }).resolve(FILE), run)

    /** Every kept run of the folder, newest first. */
    fun of(root: Path): List<RunEvidence> {
        val runs = data.resolve("runs").takeIf(Files::isDirectory) ?: return emptyList()
        return runs.listDirectoryEntries()
            .mapNotNull { runCatching { Stored.read(it.resolve(FILE), RunEvidence::class.java) }.getOrNull() }
            .filter { it.root == root.toString() }
            .sortedByDescending { it.startedAt ?: 0 }
    }

    private companion object {
        const val FILE = "run.json"
        val ID = Regex("[A-Za-z0-9-]{1,64}")
    }
}
