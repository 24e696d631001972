/*
 * Guesses shell run configurations from build files using only their names and contents. `of` maps
 * each listed path to its base name, directory and resolved file, and the base name picks which
 * rule applies. Rules that need contents go through `text`, which returns an empty string for
 * missing, oversized or unreadable files, so such files add no suggestions rather than raising an
 * error.
 */
package com.altatix.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunSuggestionResponse
import java.nio.file.Files
import java.nio.file.Path

/** The run configurations a folder's build files name, read without a model. */
internal object Suggestions {
    /**
     * 512 * 1024 = 524,288 bytes; a larger file is read as empty.
     */
    private const val MAX_BYTES = 512 * 1024L

    fun of(folder: Path, files: List<String>): List<RunSuggestionResponse> = files.flatMap { path ->
        val name = path.substringAfterLast('/')
        // A path with no '/' falls back to ".", so "Makefile" runs in "." and "web/package.json"
        // runs in "web".
        val dir = path.substringBeforeLast('/', ".")
        val file = folder.resolve(path)
        fun shell(title: String, command: String) =
            RunSuggestionResponse(RunConfigurationRequest(title, RunLaunch("shell", command = command), dir), path)
        // Cases are tried in order, so manage.py becomes a Django server before the generic .py
        // rule can claim it; any other .py file counts only when its text contains __main__.
        when {
            name == "package.json" -> scripts(file).map { shell(it, "npm run $it") }
            // The pattern wants a target name at the start of the line, then ':' not followed by
            // '=': "build: deps" yields build, "CC:=gcc" is skipped, and indented recipe lines
            // never match.
            name == "Makefile" -> text(file).lines().mapNotNull { TARGET.find(it)?.groupValues?.get(1) }.filter { it != ".PHONY" }.map { shell("make $it", "make $it") }
            name == "gradlew" -> listOf(shell("gradle run", "./gradlew run"))
            name == "pom.xml" -> listOf(shell("mvn exec", "mvn -q compile exec:java"))
            name == "manage.py" -> listOf(shell("django server", "python3 manage.py runserver"))
            name.endsWith(".py") && "__main__" in text(file) -> listOf(shell("python $name", "python3 $name"))
            name == "docker-compose.yml" || name == "compose.yaml" -> listOf(shell("compose up", "docker compose up"))
            else -> emptyList()
        }
    }

    /**
     * A file with no scripts object yields no names, and JSON that fails to parse is caught into
     * the same empty list.
     */
    private fun scripts(file: Path): List<String> =
        runCatching { Json.mapper.readTree(text(file)).path("scripts").propertyNames().toList() }.getOrDefault(emptyList())

    private fun text(file: Path): String =
        if (Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) runCatching { Files.readString(file) }.getOrDefault("") else ""

    /**
     * The negative lookahead keeps ':=' assignments out of the target list.
     */
    private val TARGET = Regex("^([A-Za-z0-9_.-]+):(?!=)")
}
