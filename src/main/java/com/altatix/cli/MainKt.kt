/*
 * Runs the subcommand named by the first argument. The "grammars" and "find-bugs" commands run
 * before the data dir is opened. Every other command first resolves the data dir, seeds grammars
 * unless warming, and builds a LicenseGate that scan, search and license status consult. The scan
 * and search commands index through a DefaultWorkspaceManager whose index files live under the
 * data dir, while warm and serve start App on a port. A WorkspaceException exits with status 1,
 * and an IllegalArgumentException exits with status 2, the same status as a usage error.
 */
@file:JvmName("MainKt")

package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsCommand
import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.demo.DemoException
import com.altatix.demo.export.FfmpegDownload
import com.altatix.license.DesktopLaunch
import com.altatix.sourceparser.Grammars
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.WorkspaceException
import java.net.BindException
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE = """Usage:
  wtfcode serve [folder] [--port 8767]   Start the app; open http://127.0.0.1:<port>
        [--exit-when-stdin-closes]           Stop when stdin ends (used by the desktop app)
        [--watcher=desktop]                  The desktop app watches the folder and says what changed on stdin
  wtfcode scan <folder> [--out file]     Index a folder and print its call graph as JSON
  wtfcode search <folder> <words…>       Index a folder and search it
  wtfcode find-bugs --help                Show the PR testing commands for CLI agents
  wtfcode license status                  Show the installed license status
  wtfcode grammars                       Download every language grammar now (for offline use)
        [--export <folder>]                  Also copy them into a folder, for an installer to carry
  wtfcode ffmpeg                         Install the FFmpeg demos use (as Demo Studio's Install FFmpeg does)"""

/**
 * With --export, the grammars are copied into the folder that follows it; otherwise only the
 * bundled set is ensured. Either call returns unavailable grammars mapped to a reason, and any
 * entry ends the process with status 1. If --export is the last argument, into stays null and this
 * acts as a plain ensure.
 */
private fun grammars(args: Array<String>) {
  val exportAt = args.indexOf("--export")
  val into = if (exportAt >= 0) args.getOrNull(exportAt + 1)?.let { Path.of(it).toAbsolutePath() } else null
  val missing = if (into != null) Grammars.export(into) else Grammars.ensure(Grammars.BUNDLED)
  if (missing.isNotEmpty()) {
    System.err.println("Unavailable: " + missing.entries.joinToString("; ") { "${it.key} (${it.value})" })
    System.exit(1)
    return
  }
  println("All ${Grammars.BUNDLED.size} grammars are available${if (into != null) " in $into" else ""}: ${Grammars.BUNDLED.joinToString()}")
}

/** Installs the FFmpeg demos use into the ffmpeg folder of the data dir. */
private fun ffmpeg() {
  val path =
      AppDirs.data()
          .resolve("ffmpeg")
  try {
    // The download runs inside runBlocking, and a DemoException is reported as its message with
    // exit status 1.
    println("FFmpeg b6.1.1 is at " + runBlocking { FfmpegDownload(path).ensure() })
  } catch (refused: DemoException) {
    System.err.println(refused.message)
    System.exit(1)
  }
}

/** The desktop launch passed in as system properties, or null when either is missing or it isn't valid. */
private fun desktopLaunch(): DesktopLaunch? =
    System.getProperty("wtfcode.desktop.launch")?.let { id ->
      System.getProperty("wtfcode.desktop.version")?.let { version ->
        runCatching { DesktopLaunch(UUID.fromString(id), version) }.getOrNull()?.takeIf(DesktopLaunch::valid)
      }
    }

fun main(args: Array<String>) {
  val command = args.firstOrNull()
  // The second argument is the folder only when it isn't a flag, so "serve --port 9000" starts
  // with no folder and scan falls back to the current directory.
  val folder = args.getOrNull(1)?.takeUnless { it.startsWith("--") }

  // Fetching grammars runs before the data dir and the license are set up.
  if (command == "grammars") {
    grammars(args)
    return
  }

  // PR testing commands for CLI agents.
  if (command == "find-bugs") {
    val status = FindBugsCommand().run(args.drop(1))
    if (status != 0) System.exit(status)
    return
  }

  // Except when warming, grammars are seeded from the bundled copy if there is one.
  val data = AppDirs.data(takeOver = command == "serve")
  if (command != "warm") AppDirs.bundledGrammars()?.let(Grammars::seed)
  try {
    // Desktop launch properties are read only for serve; every other command passes null.
    val license =
        LicenseGate(
            data = data,
            desktopLaunch = if (command == "serve") desktopLaunch() else null,
        )
    when (command) {
      "scan" -> {
        runBlocking { license.requireValid() }
        val workspace = DefaultWorkspaceManager { AppDirs.indexFile(data, it) }
        val graph = runBlocking { workspace.open(Path.of(folder ?: ".").toAbsolutePath().normalize()) }
        val json = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(graph)
        // The value after --out is the target; when --out is absent or last, the JSON goes to
        // stdout instead.
        val out = args.indexOf("--out").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        if (out == null) println(json)
        else {
          val target = Path.of(out).toAbsolutePath()
          // The parent folders are created first so that writeString can write into a path that
          // doesn't exist yet; the summary goes to stderr.
          Files.createDirectories(target.parent)
          Files.writeString(target, json)
          System.err.println("Mapped ${graph.files} files, ${graph.nodes.size} functions, ${graph.edges.size} links → $target")
        }
      }
      "search" -> {
        runBlocking { license.requireValid() }
        // Every argument after the folder is joined into one query, so "search src foo bar"
        // searches for "foo bar" and returns at most 10 hits.
        val query = args.drop(2).joinToString(" ")
        if (folder == null || query.isBlank()) {
          System.err.println(USAGE)
          System.exit(2)
          return
        }

        val workspace = DefaultWorkspaceManager { AppDirs.indexFile(data, it) }
        val result = runBlocking {
          workspace.open(Path.of(folder).toAbsolutePath().normalize())
          workspace.search(query, 10)
        }
        if (result.hits.isEmpty()) println("No matches for \"${result.query}\".")
        for (hit in result.hits) {
          println("${hit.file}:${hit.startLine}-${hit.endLine}  ${hit.symbol ?: ""}  [${hit.match} ${hit.score}]")
          // Excerpt lines are numbered from excerptStartLine, so an excerpt that starts at 40
          // prints 40, 41 and so on.
          hit.excerpt.lines().forEachIndexed { index, line ->
            println("  ${hit.excerptStartLine + index} | $line")
          }
          println()
        }
      }
      "warm" -> {
        // Starts the app once without a folder, then exits.
        // Port 0 lets the system pick a free port.
        val port = ServerSocket(0).use(ServerSocket::getLocalPort)
        App(data, port, license = license).start(null)
        exitProcess(0)
      }
      "serve" -> {
        // A missing or non-numeric --port value falls back to 8767; a value such as 80 fails
        // require, which is caught below as exit status 2.
        val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 8767
        require(port in 1024..65535) { "Port must be between 1024 and 65535" }
        // The desktop app holds stdin open; when stdin ends, the server stops.
        if ("--exit-when-stdin-closes" in args) StdinLines.start()
        val app =
            App(
                data,
                port,
                watchFiles = "--watcher=desktop" in args && "--exit-when-stdin-closes" in args,
                license = license,
            )
        try {
          app.start(folder?.let { Path.of(it).toAbsolutePath().normalize() })
        } catch (e: BindException) {
          System.err.println("Could not bind 127.0.0.1:$port (${e.message}). Stop the process using that port or choose another with --port.")
          System.exit(1)
          return
        }
        app.recordStartup()
        // Joining the current thread blocks main indefinitely, which keeps the process running
        // while the server serves.
        Thread.currentThread().join()
      }
      "ffmpeg" -> ffmpeg()
      "license" -> {
        // Any second word other than "status" prints the usage and exits with status 2.
        if (args.getOrNull(1) == "status") println(runBlocking { license.status() }) else { System.err.println(USAGE); System.exit(2) }
      }
      else -> {
        System.err.println(USAGE)
        System.exit(2)
      }
    }
  } catch (error: WorkspaceException) {
    System.err.println(error.message)
    System.exit(1)
  } catch (error: IllegalArgumentException) {
    System.err.println(error.message)
    System.exit(2)
  }
}
