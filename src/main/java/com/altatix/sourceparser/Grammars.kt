/*
 * Maps language names to the tree-sitter grammars bundled in the jars, and checks or copies their
 * native libraries. language builds the grammar object, and that is where a missing native library
 * shows up as an exception. ensure and export collect such failures per name instead of throwing,
 * so a caller can report every language at once.
 */
package com.altatix.sourceparser

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython

/**
 * The tree-sitter grammars the parser reads code with. They ship inside the program's jars, one
 * native library per language and platform, so nothing is downloaded.
 */
object Grammars {
    /**
     * The names language accepts; export walks exactly this list.
     */
    val BUNDLED = listOf("java", "kotlin", "python", "javascript")

    /** The grammar of [name]; throws when this platform has no native library for it. */
    fun language(name: String): TSLanguage = when (name) {
        "java" -> TreeSitterJava()
        "kotlin" -> TreeSitterKotlin()
        "python" -> TreeSitterPython()
        "javascript" -> TreeSitterJavascript()
        else -> throw IllegalArgumentException("No grammar for $name")
    }

    /** Loads each grammar of [names]; what could not be loaded, with why. */
    fun ensure(names: List<String>): Map<String, String> = names.mapNotNull { name ->
        runCatching { language(name) }.exceptionOrNull()?.let { name to (it.message ?: it.javaClass.simpleName) }
    }.toMap()

    /** Copies this platform's native library of every grammar into [dir]; what is missing, with why. */
    fun export(dir: Path): Map<String, String> {
        Files.createDirectories(dir)
        return BUNDLED.mapNotNull { name ->
            val file = "${platform()}-tree-sitter-$name.${if (System.getProperty("os.name").lowercase().contains("mac")) "dylib" else "so"}"
            // The library is looked up as a resource of the grammar's own class, and a missing one
            // becomes an entry in the result rather than an exception.
            val stream = language(name).javaClass.getResourceAsStream("/lib/$file")
                ?: return@mapNotNull name to "no native library for ${platform()}"
            // An existing copy is replaced, and a grammar that was copied yields no entry.
            stream.use { Files.copy(it, dir.resolve(file), StandardCopyOption.REPLACE_EXISTING) }
            null
        }.toMap()
    }

    /** A bundled copy adds nothing to the grammars inside the jars; it only has to be readable. */
    fun seed(dir: Path) {
        // Only checks that dir is a folder, throwing IllegalStateException when it is not.
        check(Files.isDirectory(dir)) { "$dir is not a folder" }
    }

    private fun platform(): String {
        // Any architecture other than aarch64 or arm64 is taken as x86_64.
        val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "aarch64" else "x86_64"
        val os = System.getProperty("os.name").lowercase()
        // Any OS that is neither macOS nor Windows is taken as Linux with glibc.
        return "$arch-" + when {
            "mac" in os -> "macos"
            "win" in os -> "windows"
            else -> "linux-gnu"
        }
    }
}
