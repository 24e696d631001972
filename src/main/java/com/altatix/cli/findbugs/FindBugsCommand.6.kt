package com.altatix.cli.findbugs

import com.altatix.automator.spec.SpecRunner
import com.altatix.automator.spec.SpecRuntime
import com.altatix.cli.AppDirs
import com.altatix.client.Json
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.runner.DefaultRunner
import com.altatix.unittests.report.CaseStatus
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException

class FindBugsCommand(
  private val input: InputStream = System.`in`,
  private val tool: String = "find-bugs",
) {
  /** Whether a flow is a spec: a file by its path, a draft by its YAML. */
  private fun spec(flow: MaestroFlow): Boolean =
    when (flow) {
      is MaestroFlow.File -> SpecHeader.isSpec(flow.path)
      is MaestroFlow.Draft -> SpecHeader.looksLikeSpec(flow.yaml)
    }

  /** Runs a spec flow on its own through the bundled Playwright test. */
  private suspend fun specAlone(root: Path, flow: MaestroFlow): RunEvidence =
    PlaywrightChecks(
        SpecRunner(SpecRuntime(AppDirs.bundledPlaywrightTest()))::run,
        RunHistory(data()),
        data(),
      )
      .run(root, flow)

  /** The report an issue starts from — a file, or standard input for `-`. */
  private fun report(file: String): IssueReport {
    val text =
      when (file) {
        "-" -> stdin("Issue report").decodeToString()
        else ->
          try {
            Files.readString(Path.of(file))
          } catch (e: IOException) {
            throw IllegalArgumentException("The report $file cannot be read.")
          }
      }
    return try {
      // Parse errors become argument errors that carry Jackson's own message.
      Json.mapper.readValue(text, IssueReport::class.java)
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException(
        "The report is not the JSON an issue takes: ${invalid.originalMessage}"
      )
    }
  }

  /** Standard input, refused past 512 KiB. */
  private fun stdin(what: String): ByteArray {
    // 512 × 1024 bytes.
    val limit = 524288
    // Reads one byte past the limit, so input of exactly 512 KiB passes and anything longer is
    // caught without reading the whole stream.
    val bytes = input.readNBytes(limit + 1)
    require(bytes.size <= limit) { "$what exceeds 512 KiB." }
    return bytes
  }

  /** Runs one Maestro check with its own runner, shutting the runner down however it ends. */
  private suspend fun alone(test: suspend (MaestroChecks) -> RunEvidence): RunEvidence {
    val runner = DefaultRunner()
    val runtime = Runtime.getRuntime()
    val stop =
      Thread({ runner.close(force = true, timeoutMillis = 5_000) }, "find-bugs-stop-maestro")
    // If the JVM exits mid-check, this hook force-closes the runner, waiting up to five seconds,
    // so its processes are not left running.
    runtime.addShutdownHook(stop)
    try {
      // data() and maestro() are called inside the try, so the runner is still shut down if either
      // throws.
      return test(MaestroChecks(runner, data(), maestro().distribution))
    } finally {
      try {
        // The nested finally removes the hook even when shutdown throws.
        runner.shutdown()
      } finally {
        // Removing a hook throws once the JVM is already shutting down, so that failure is ignored
        // here.
        runCatching { runtime.removeShutdownHook(stop) }
      }
    }
  }

  /**
   * Prints a finished run's evidence, leaving out what is empty or unset, and returns the exit
   * code for its status.
   */
  private fun verdict(result: RunEvidence): Int {
    // Only cases that did not pass are reported.
    val cases = result.cases.filter { it.status != CaseStatus.PASSED }
    val failures = result.failures
    // Keys print in this order, and null entries are dropped. Failures appear only when no
    // unpassed case is listed, and seconds uses integer division: 2500 ms prints as 2.
    val said =
      linkedMapOf(
          "status" to result.status,
          "id" to result.id,
          "test" to result.flow,
          "check" to result.check,
          "error" to result.error,
          "tally" to result.tally,
          "cases" to cases.ifEmpty { null },
          "failures" to failures.ifEmpty { null }.takeIf { cases.isEmpty() },
          "page" to result.page,
          "session" to result.session,
          "signedInAgain" to result.signedInAgain.takeIf { it },
          "signIn" to result.signIn,
          // The steps behind a spec that did not pass.
          "steps" to result.steps.ifEmpty { null }.takeIf { result.status != CheckStatus.PASSED },
          "pictures" to result.pictures.ifEmpty { null },
          "servedBy" to (result.runner ?: result.server),
          "command" to result.command,
          "exitCode" to result.exitCode?.takeIf { it != 0 },
          "seconds" to
            result.endedAt?.let { ended -> result.startedAt?.let { (ended - it) / 1000 } },
          "log" to result.log,
          "report" to result.report,
        )
        .filterValues { it != null }
    return printResult(said, result.status)
  }

  /** Prints a run's answer and returns the exit code it stands for. */
  private fun told(root: Path, answer: RunAnswer): Int =
    when (answer) {
      is RunAnswer.Done -> verdict(answer.evidence)
      is RunAnswer.Going -> {
        println(
          Json.write(
            mapOf(
              "status" to "RUNNING",
              "id" to answer.id,
              "next" to "$tool result ${FindBugsTool.quote(root.toString())} ${answer.id}",
              "message" to
                "The test is still running in the app. Run `next` to wait for its verdict; " +
                "nothing is lost meanwhile.",
            )
          )
        )
        // Exit code 4 tells callers the run is still going, not failed.
        4
      }
      is RunAnswer.Stopped -> {
        println(
          Json.write(
            mapOf(
              "status" to "STOPPED",
              "id" to answer.id,
              "error" to "The run was stopped before its verdict. Run the test again.",
            )
          )
        )
        // Exit code 3 marks a run stopped before any verdict.
        3
      }
    }

  private companion object
}
