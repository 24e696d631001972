/*
 * Makes sure an app answers at an origin before a test runs, and returns the name of the runner
 * that started it, or null when it already answered. With a runner id, it reuses that
 * configuration's live runs or starts them all, then waits up to readyMs for an answer. Without
 * one, it hands the start to the launcher. Each failure becomes a TestPilotException with code 409
 * or 504.
 */
package com.altatix.cli.runner

import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import com.altatix.demo.surface.web.Reachable
import com.altatix.runner.Runner
import com.altatix.testpilot.AppStarter
import com.altatix.testpilot.TestPilotException
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * An [AppStarter] that starts the app through a runner from the Run panel, or through the
 * [AppLauncher] when no runner is chosen, then waits for it to answer.
 */
class RunnerTestStarter(
  private val runner: Runner,
  private val finder: AppLauncher? = null,
  private val answers: suspend (String) -> Boolean = Reachable::check,
  private val readyMs: Long = READY_MS,
) : AppStarter {
  override suspend fun ready(root: String, origin: String, runner: String?): String? {
    if (answers(origin)) return null
    runner ?: return find(root, origin)
    // Inside this method, this.runner is the Runner service and runner is the chosen configuration
    // id.
    val configuration =
      this.runner.configurations(Path.of(root)).find { it.id == runner }
        ?: throw TestPilotException(
          409,
          "The runner this test starts is gone from the Run panel. Choose another, or start " +
            "the app yourself.",
        )
    val name = configuration.definition.name
    // Reusing runs that are starting or running avoids starting a second copy of the app.
    val going = this.runner.runs.value.filter { it.configurationId == runner && it.state in GOING }
    val runs =
      going.ifEmpty {
        runCatching { this.runner.startAll(runner) }.getOrElse {
          throw TestPilotException(409, "$name could not start: ${it.message}")
        }
      }
    // A timeout yields null, which counts as not up; with the default 120000 ms that is two
    // minutes.
    val up =
      withTimeoutOrNull(readyMs.toDuration(DurationUnit.MILLISECONDS)) {
        answered(origin, runs.map { it.id })
      } ?: false
    if (!up) throw TestPilotException(504, "Started $name, but nothing answered at $origin. Its output is in the Run panel.")
    return name
  }

  // No runner is chosen, so let the finder start the app and report the runner it used.
  private suspend fun find(root: String, origin: String): String {
    val finder = finder ?: throw TestPilotException(409, NO_RUNNER.format(origin))
    var started: String? = null
    try {
      // A phase such as "Starting web" records "web"; a null result from start also means no
      // runner was found.
      finder.start(origin, Path.of(root)) { phase ->
        if (phase.startsWith("Starting ")) started = phase.removePrefix("Starting ")
      }
    } catch (e: AppNotStarted) {
      throw TestPilotException(409, e.message)
    } ?: throw TestPilotException(409, NO_RUNNER.format(origin))
    return started ?: "the app's runner"
  }

  /** True the moment [origin] answers; once every run has ended, whether it answers then. */
  private suspend fun answered(origin: String, ids: List<String>): Boolean = coroutineScope {
    // The first complete call decides the result, and later calls are ignored.
    val found = CompletableDeferred<Boolean>()
    val watchers =
      ids.map { id ->
        launch {
          runner.follow(id).collect {
            if (answers(origin)) found.complete(true)
          }
        }
      } +
        launch {
          // An id missing from the run list gives a null state, which is not in ENDED, so this
          // keeps waiting.
          runner.runs.first { all ->
            ids.all { id -> all.find { it.id == id }?.state in ENDED }
          }
          found.complete(answers(origin))
        }
    // Checked once more after the watchers are launched.
    if (answers(origin)) found.complete(true)
    // Cancelling the watchers lets coroutineScope return instead of waiting on their collectors.
    found.await().also { watchers.forEach { it.cancel() } }
  }

  private companion object {
    const val READY_MS = 120_000L
    const val NO_RUNNER =
      "Nothing answers at %s. Choose the runner that starts the app in Set up, or start it from the Run panel."
    val GOING = setOf("starting", "running")
    val ENDED = setOf("exited", "failed", "stopped", "launch_failed")
  }
}
