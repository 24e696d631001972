/*
 * Finds git repositories up to three levels under the open folder, lets one of them be chosen, and
 * stores the choice in a JSON map from folder path to repository path. Every call walks the folder
 * afresh, and a stored choice counts only while that repository is still found.
 */
package com.altatix.workspace

import com.altatix.assistant.JsonFiles
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.type.TypeReference

/** The git repositories of the open folder, by their paths in it ("." for the folder itself), and the one chosen. */
data class GitRepositories(val repositories: List<String>, val chosen: String?)

/** Which repository of the open folder the git views read; the choice is kept per folder. */
class GitRepositoryChoice(private val root: () -> Path?, data: Path) {
    private val files = JsonFiles(data)

    fun repositories(): GitRepositories {
        val open = open()
        // A folder counts as a repository when it holds a .git entry, whether file or folder; the
        // open folder itself is reported as ".".
        val found = Files.walk(open, DEPTH).use { paths ->
            paths.filter { Files.exists(it.resolve(".git")) }.map { open.relativize(it).toString().ifEmpty { "." } }.sorted().toList()
        }
        return GitRepositories(found, kept()[open.toString()]?.takeIf { it in found })
    }

    fun choose(repo: String): GitRepositories {
        val open = open()
        // Only a repository found now may be chosen.
        if (repo !in repositories().repositories) throw WorkspaceException(404, "No git repository $repo in the open folder.")
        // Other folders' choices are kept, and this folder's entry is replaced.
        files.write(CHOSEN, kept() + (open.toString() to repo))
        return repositories()
    }

    /** The chosen repository's folder, else the open folder. */
    fun folder(): Path = open().let { open -> repositories().chosen?.let { open.resolve(it).normalize() } ?: open }

    private fun open() = root() ?: throw WorkspaceException(409, "No folder is open")

    private fun kept(): Map<String, String> = files.read(CHOSEN, object : TypeReference<Map<String, String>>() {}) { emptyMap() }

    private companion object {
        const val CHOSEN = "repositories.json"
        // Nested repositories are looked for this deep, so a big folder is not walked whole.
        const val DEPTH = 3
    }
}
