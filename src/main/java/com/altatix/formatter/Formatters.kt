/*
 * Maps a file to a language by its extension, and a language to the command that formats it. The
 * command comes from the settings' per-language override or else from the defaults here. Callers
 * first get the language with languageOf, then the command with command, check it with available,
 * and only then build the argv with line. Java uses a formatter bundled on the program's own
 * classpath; every other language needs an executable found on PATH.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The formatter of each language: a command that reads the text on stdin and writes it formatted.
 * Java's, google-java-format, ships with the program and runs in a JVM of its own, as it reaches
 * into the JDK's compiler.
 */
internal object Formatters {
    /**
     * Marks the bundled Java formatter. It is compared by exact string both in available and in
     * line.
     */
    const val BUILT_IN = "google-java-format"
    val JAVA_STYLES = setOf("google", "aosp")

    /**
     * Keys are lowercase extensions. Every value is a key of DEFAULTS, so a language found here
     * always has a default command.
     */
    private val EXTENSIONS = mapOf(
        "java" to "java", "kt" to "kotlin", "kts" to "kotlin", "ts" to "typescript", "tsx" to "typescript",
        "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "json" to "json", "py" to "python", "go" to "go",
    )
    /**
     * The {file}, {indent} and {width} placeholders are filled in by line, one word at a time.
     */
    private const val PRETTIER = "prettier --stdin-filepath {file} --tab-width {indent} --print-width {width}"
    private val DEFAULTS = mapOf(
        "java" to BUILT_IN, "kotlin" to "ktfmt --kotlinlang-style -", "typescript" to PRETTIER, "javascript" to PRETTIER,
        "json" to PRETTIER, "python" to "black -q --line-length {width} -", "go" to "gofmt",
    )
    /**
     * These are the only language keys that save accepts for command overrides.
     */
    val LANGUAGES = DEFAULTS.keys

    /**
     * Takes the text after the last dot and lowercases it, so "src/App.KT" gives kotlin. A name
     * with no dot gives "", which maps to null.
     */
    fun languageOf(path: String) = EXTENSIONS[path.substringAfterLast('.', "").lowercase()]

    /**
     * getValue cannot fail for a language that came from languageOf, because EXTENSIONS only
     * yields DEFAULTS keys.
     */
    fun command(language: String, settings: FormatterSettings) = settings.commands[language] ?: DEFAULTS.getValue(language)

    /**
     * Only the first word of the command is looked up. Its arguments are not checked.
     */
    fun available(command: String) = command == BUILT_IN || executable(command.substringBefore(' ')) != null

    /** The command line to run for [file], its placeholders filled in. */
    fun line(command: String, file: String, settings: FormatterSettings): List<String> {
        // Runs the same java binary as this process, falling back to "java" when its path is
        // unknown. It uses this process's class path and opens javac's internal packages to the
        // unnamed module. The trailing "-" makes the formatter read standard input.
        if (command == BUILT_IN) {
            val java = ProcessHandle.current().info().command().orElse("java")
            val exports = listOf("api", "code", "file", "parser", "tree", "util").map { "--add-exports=jdk.compiler/com.sun.tools.javac.$it=ALL-UNNAMED" }
            return listOf(java) + exports + listOf("-cp", System.getProperty("java.class.path"), "com.google.googlejavaformat.java.Main") +
                listOfNotNull("--aosp".takeIf { settings.javaStyle == "aosp" }, "-")
        }
        // Placeholders are replaced inside each word after splitting, so a file path containing
        // spaces stays a single argument. For example, PRETTIER with src/a.ts, indent 2 and width
        // 100 gives prettier --stdin-filepath src/a.ts --tab-width 2 --print-width 100.
        val words = command.trim().split(Regex("\\s+")).map {
            it.replace("{file}", file).replace("{indent}", settings.indent.toString()).replace("{width}", settings.lineWidth.toString())
        }
        // The first word is replaced by its full path when PATH resolves it. Otherwise it is left
        // for the operating system to find.
        return listOf(executable(words.first()) ?: words.first()) + words.drop(1)
    }

    /**
     * A name containing '/' is checked as a path. Otherwise each non-blank PATH entry is tried in
     * order and the first executable match wins. It returns null when PATH is unset or nothing
     * matches.
     */
    private fun executable(name: String): String? {
        if ('/' in name) return name.takeIf { Files.isExecutable(Path.of(it)) }
        return System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }?.toString()
    }
}
