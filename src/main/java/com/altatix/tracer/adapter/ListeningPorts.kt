/*
 * Finds the lsof executable once, when the object is first used: the first executable on the PATH,
 * or /usr/bin/lsof when none is found.
 */
package com.altatix.tracer.adapter

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** How the ports a process listens on are read: lsof, where the machine has it. */
object ListeningPorts {
    val LSOF: Path = System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .map { Path.of(it, "lsof") }.firstOrNull { Files.isExecutable(it) } ?: Path.of("/usr/bin/lsof")
}
