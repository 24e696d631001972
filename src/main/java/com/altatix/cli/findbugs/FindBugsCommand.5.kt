package com.altatix.cli.findbugs

import com.altatix.cli.AppDirs
import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.knowledge.Knowledge
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.setup.BrowserSetup
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroInstall
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class FindBugsCommand {
  private val env: Map<String, String>

  /**
   * toRealPath fails when the folder is absent, and that failure is reported as a bad argument.
   * Links are resolved, so the same folder reached two ways gives one root.
   */
  private fun folder(path: String): Path =
    try {
      Path.of(path).toRealPath()
    } catch (_: IOException) {
      throw IllegalArgumentException("The folder $path does not exist.")
    }

  private fun knowledge(): Knowledge = Knowledge(data(), RunHistory(data()))

  /**
   * Learns the facts and, while a hunt is open on [root], records every fact that is new or whose
   * revision changed in that hunt's book.
   */
  private suspend fun learnAlone(
    root: Path,
    facts: List<Fact>,
  ): List<KnownFact> {
    val knowledge = knowledge()
    // Revisions are snapshotted before learning, because learn may overwrite them and the
    // comparison below would then see no change.
    val before = knowledge.list(root).associate { it.fact.key to it.fact.revision }
    val learned = knowledge.learn(root, facts)
    val hunts = HuntBook(data())
    // With no open hunt on root, the facts are still learned, but nothing goes into the book.
    hunts.current(root) ?: return learned
    // A key missing from the snapshot maps to null, which never equals a revision, so new facts
    // are recorded as well as changed ones.
    learned
      .map { it.fact }
      .filter { before[it.key] != it.revision }
      .forEach { hunts.add(root, HuntEntry.Learned(key = it.key, kind = it.kind, fact = it.fact, revision = it.revision, run = it.run)) }
    return learned
  }

  /**
   * Empty steps become null, and the note is present only when nothing is known, so each field
   * appears only when it carries something.
   */
  private fun facts(known: List<KnownFact>): Map<String, Any?> =
    mapOf(
      "facts" to
        known.map { (stored, state, since) ->
          mapOf(
            "key" to stored.key,
            "kind" to stored.kind,
            "fact" to stored.fact,
            "steps" to stored.steps.takeIf(List<String>::isNotEmpty),
            "state" to state,
            "run" to stored.run,
            "since" to since,
            "revision" to stored.revision,
            "updatedAt" to stored.updatedAt,
          )
        },
      "note" to known.takeIf(List<KnownFact>::isEmpty)?.let { "Nothing is known about this app yet: run it, and keep what the runs show with `learn`." },
    )

  private fun learned(file: String): List<Fact> {
    val json =
      if (file == "-") {
        stdin("Facts").decodeToString()
      } else {
        try {
          Files.readString(Path.of(file))
        } catch (_: IOException) {
          throw IllegalArgumentException("The facts $file cannot be read.")
        }
      }
    return try {
      val root = Json.mapper.readTree(json)
      // A bare array and {"facts": [...]} are both accepted. A missing "facts" field gives a node
      // that is not an array, so it falls into the shape error below.
      val items =
        when {
          root.isArray -> root
          else -> root.path("facts")
        }
      if (!items.isArray) {
        throw IllegalArgumentException("Facts are `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", \"fact\": \"…\", \"steps\": [\"…\"], \"run\": \"<run id>\"}]}`.")
      }
      // Only key, kind, fact, steps and run come from the caller; the rest is reset to a first revision by the agent.
      items.map { Json.mapper.treeToValue(it, Fact::class.java).copy(proof = null, createdAt = 0L, updatedAt = 0L, revision = 1, source = "agent") }
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The facts are not the JSON `learn` takes: ${invalid.originalMessage}. Kinds are ${FactKind.entries.joinToString()}.")
    }
  }

  private fun plan(file: String): List<Check> {
    val json =
      if (file == "-") {
        stdin("Plan").decodeToString()
      } else {
        try {
          Files.readString(Path.of(file))
        } catch (_: IOException) {
          throw IllegalArgumentException("The plan $file cannot be read.")
        }
      }
    return try {
      val root = Json.mapper.readTree(json)
      // A plan is either a bare array or an object holding a "checks" array.
      val items =
        when {
          root.isArray -> root
          else -> root.path("checks")
        }
      if (!items.isArray) {
        throw IllegalArgumentException("A plan is `{\"checks\": [{\"id\": \"1\", \"change\": \"…\", \"level\": \"UNIT\", \"why\": \"…\"}]}`.")
      }
      items.map { Json.mapper.treeToValue(it, Check::class.java) }
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The plan is not the JSON one takes: ${invalid.originalMessage}. Levels are UNIT, INTEGRATION and UI.")
    }
  }

  private fun lines(hunt: Hunt): Int =
    printResult(
      mapOf(
        "hunt" to hunt.id,
        "lines" to
          hunt.lines.map {
            // A rewritten count of zero is reported as null.
            mapOf(
              "id" to it.check.id,
              "change" to it.check.change,
              "level" to it.check.level,
              "test" to it.check.test,
              "state" to it.state,
              "runs" to it.runs,
              "skipped" to it.skipped,
              "issues" to it.issues,
              "rewritten" to it.rewritten.takeIf { count -> count > 0 },
            )
          },
      ),
    )

  private fun setup(): SetupCheck {
    val flows = maestro()
    // The browser setup is built with the same Maestro distribution the flows use.
    return SetupCheck(BrowserSetup(data(), flows.distribution), flows)
  }

  private fun maestro(): MaestroInstall = MaestroInstall(AppDirs.data(env).toAbsolutePath().normalize().resolve("maestro"))

  /**
   * Status 503 tells the caller the runners are unavailable here, and the message says how to
   * carry on without them.
   */
  private fun noApp(): Nothing =
    throw FindBugsException(
      503,
      "The app is not open on this folder, so its runners cannot be listed or started from here. Go on without them: start the program yourself the way the project does (its README, package.json scripts, build files), in the background, or ask the person in your reply to start it. Then write your tests and run them.",
    )

  private fun draft(): RunnerDraft =
    try {
      Json.mapper.readValue(stdin("Runner").decodeToString(), RunnerDraft::class.java)
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The runner is not the JSON one takes: ${invalid.originalMessage}")
    }

  private fun data(): Path = AppDirs.data(env).toAbsolutePath().normalize().resolve("find-bugs")

  /**
   * "-" reads a draft flow from stdin. Any other value is passed on as a file path without
   * checking.
   */
  private fun source(file: String): MaestroFlow =
    if (file == "-") {
      MaestroFlow.Draft(yaml = stdin("Test").decodeToString())
    } else {
      MaestroFlow.File(file)
    }
}
