/*
 * Checks the machine for what ManimGL rendering needs. It tries each candidate Python until one
 * imports manimlib and prints the installed manimgl version. It then checks that ffmpeg and latex
 * start, and turns whatever is missing into advice lines for the user.
 */
package com.altatix.manim.environment

import com.altatix.codegym.runProgram
import java.nio.file.Files
import java.nio.file.Path

/** One interpreter tried: whether ManimGL imports there, and what it said. */
data class ProbeAttempt(val python: String, val found: Boolean, val detail: String)

/** A Python with ManimGL; [videos] when ffmpeg is there to encode, [latex] the TeX found, if any. */
data class ManimEnvironment(val version: String, val python: Path, val videos: Boolean, val latex: String?)

data class ProbeReport(val ready: Boolean, val environment: ManimEnvironment?, val fixes: List<String>, val tried: List<ProbeAttempt>)

/** Looks for ManimGL in each of [pythons] in turn, and for the ffmpeg and LaTeX it renders with. */
suspend fun probe(pythons: List<String>, work: Path): ProbeReport {
    /**
     * The work folder is created first, since every command runs in it.
     */
    Files.createDirectories(work)
    val tried = mutableListOf<ProbeAttempt>()
    var found: Pair<String, String>? = null
    /**
     * distinct drops repeats, such as the setting and the variable naming the same Python; the
     * loop stops at the first success.
     */
    for (python in pythons.distinct()) {
        val ran = attempt(listOf(python, "-c", "import importlib.metadata as m, manimlib; print(m.version('manimgl'))"), work)
        val ok = ran?.exit == 0
        // The detail is the last line of stdout on success or of stderr on failure; a null run
        // means the command could not start.
        tried += ProbeAttempt(python, ok, ran?.let { (if (ok) it.out else it.err).trim().lines().lastOrNull().orEmpty() } ?: "It could not be started.")
        if (ok) {
            found = python to ran.out.trim()
            break
        }
    }
    val ffmpeg = attempt(listOf("ffmpeg", "-version"), work)?.takeIf { it.exit == 0 } != null
    /**
     * latex holds only the first line of the version output.
     */
    val latex = attempt(listOf("latex", "--version"), work)?.takeIf { it.exit == 0 }?.out?.lines()?.firstOrNull()
    val fixes = buildList {
        if (found == null) add("Install ManimGL, or name a Python that has it in the Manim settings.")
        if (!ffmpeg) add("Install ffmpeg so scenes are written as videos; without it only a still is made.")
        if (latex == null) add("Install a TeX toolchain (such as texlive-latex-base) for Tex and MathTex.")
    }
    val environment = found?.let { (python, version) -> ManimEnvironment(version, Path.of(python), ffmpeg, latex) }
    /**
     * ready depends on ManimGL alone; a missing ffmpeg or TeX only adds fixes.
     */
    return ProbeReport(environment != null, environment, fixes, tried)
}

// A command that cannot be started at all is not there.
private suspend fun attempt(command: List<String>, work: Path) =
    runCatching { runProgram(command, work, "", 20_000) }.getOrNull()
