package com.altatix.cli.findbugs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Writes a launcher into data/bin that reruns this JVM and classpath with find-bugs, tied to one
 * app port.
 */
class FindBugsTool(
    private val data: Path,
    private val home: Path,
    private val port: Int,
    private val java: Path =
        Path.of(
            System.getProperty("java.home"),
            "bin",
            if (WINDOWS) "java.exe" else "java",
        ),
    // Absolute entries: the launcher runs from the project folder, not where this JVM started.
    private val classpath: String = System.getProperty("java.class.path").orEmpty().split(File.pathSeparator)
        .joinToString(File.pathSeparator) { File(it).absolutePath },
) {
    /**
     * Blocking file writes run on the IO dispatcher and stop on cancellation; each call rewrites
     * both files.
     */
    suspend fun command(): String =
        runInterruptible(Dispatchers.IO) {
            val bin = Files.createDirectories(data.resolve("bin"))

            // One options file carries the JVM flags and the classpath, so the generated
            // command never has to spell out the classpath.
            val options = bin.resolve("java-options")
            // One flag per line; only the classpath is quoted, since it may hold spaces or
            // backslashes.
            Files.writeString(
                options,
                "--enable-native-access=ALL-UNNAMED\n" +
                    "-Xmx512m\n" +
                    "-cp\n" +
                    argument(classpath) + "\n",
            )

            // The wrapper joins this exact app and data, and passes its own path along.
            val app = "http://127.0.0.1:$port"

            val script =
                if (WINDOWS) {
                    bin.resolve("wtfcode.cmd").also {
                        Files.writeString(
                            it,
                            "@echo off\r\n" +
                                "set \"WTFCODE_HOME=$home\"\r\n" +
                                "set \"WTFCODE_APP=$app\"\r\n" +
                                "set \"WTFCODE_SELF=%~f0\"\r\n" +
                                "\"$java\" \"@$options\" $MAIN %*\r\n",
                        )
                    }
                } else {
                    bin.resolve("wtfcode").also {
                        Files.writeString(
                            it,
                            "#!/bin/sh\n" +
                                "# Written by wtfcode: its Find Bugs commands, joined to the app that is open.\n" +
                                "WTFCODE_HOME=${quote(home.toString())} WTFCODE_APP=${quote(app)} " +
                                "WTFCODE_SELF=\"\$0\" exec " +
                                "${quote(java.toString())} ${quote("@$options")} $MAIN \"\$@\"\n",
                        )
                        // Owner-only rwx: the script must be executable, and no one else may run
                        // or edit it.
                        Files.setPosixFilePermissions(
                            it,
                            PosixFilePermissions.fromString("rwx------"),
                        )
                    }
                }

            "${quote(script.toString())} find-bugs"
        }

    companion object {
        private const val MAIN = "com.altatix.cli.MainKt"
        private val WINDOWS = System.getProperty("os.name").startsWith("Windows")
        private val PLAIN = Regex("[A-Za-z0-9_@%+=:,./-]+")

        // Safe to paste into sh (or cmd); plain words pass through untouched.
        fun quote(text: String): String =
            when {
                PLAIN.matches(text) -> text
                WINDOWS -> "\"$text\""
                else -> "'${text.replace("'", "'\\''")}'"
            }

        // Quotes a value for a java @-options file, which has its own escaping rather than a shell's.
        internal fun argument(text: String): String = "\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
