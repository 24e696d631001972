/*
 * Implements the find-bugs subcommands of the command line. `run` takes the first word as a
 * subcommand, and `execute` checks the words after it. It then either asks the app linked through
 * `WTFCODE_APP` or uses local stores kept in the `find-bugs` data folder. Every answer is printed
 * as JSON on stdout, and each outcome maps to an exit code: 0 passed, 1 failed, 2 invalid input, 3
 * blocked or stopped, 4 still running. Test runs go through `tested`, which picks an engine by the
 * kind of test, ties the run to lines of the hunt's plan, records it in the hunt book and prints
 * the verdict. JSON inputs come from a file, or from standard input capped at 512 KiB when the
 * file is `-`.
 */
package com.altatix.cli.findbugs

import com.altatix.automator.spec.SpecRunner
import com.altatix.automator.spec.SpecRuntime
import com.altatix.cli.AppDirs
import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.RunLive
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.IssueBook
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.knowledge.Knowledge
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.run.TestStamp
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.setup.BrowserSetup
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.suite.TestSuite
import com.altatix.findbugs.target.LocalApps
import com.altatix.findbugs.target.LocalTargets
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroInstall
import com.altatix.runner.DefaultRunner
import com.altatix.unittests.report.CaseStatus
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * The environment and standard input are constructor parameters, so both can be replaced. Every
 * store path below comes from `env` through `AppDirs.data`, so a different environment points the
 * command at different stores.
 */
class FindBugsCommand(
    private val env: Map<String, String> = System.getenv(),
    private val input: InputStream = System.`in`,
) {
    // The app to reach, when the environment names one
    private val app: FindBugsAppLink? = env["WTFCODE_APP"]?.takeIf { it.isNotBlank() }?.let { FindBugsAppLink(it) }

    // How this command is invoked, as shown to the person in the reports
    private val tool: String = env["WTFCODE_SELF"]?.takeIf { it.isNotBlank() }?.let { FindBugsTool.quote(it) + " find-bugs" }
        ?: "wtfcode find-bugs"

    /**
     * Returns the process exit code. Empty arguments or a lone help flag print the usage and give
     * 0. Otherwise the first word is the subcommand and the rest are its arguments: `["hunt",
     * "."]` calls `execute("hunt", ["."])`.
     */
    fun run(args: List<String>): Int {
        if (args.isEmpty() || args == listOf("--help") || args == listOf("-h")) {
            println(USAGE)
            return 0
        }
        return try {
            runBlocking { execute(args.first(), args.drop(1)) }
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic catch below, which would otherwise turn a cancellation
            // into exit code 3.
            throw cancelled
        } catch (invalid: IllegalArgumentException) {
            System.err.println(invalid.message)
            2
        } catch (refused: FindBugsException) {
            System.err.println(refused.message)
            // A refusal with status 400 counts as invalid input (2), like a usage error. Any other
            // status, such as 404 or 503, counts as blocked (3).
            if (refused.status == 400) 2 else 3
        } catch (failure: Exception) {
            // Some exceptions carry no message, so the class name is printed instead of the word
            // null.
            System.err.println(failure.message ?: failure::class.java.simpleName)
            3
        }
    }

    // Runs one find-bugs subcommand: checks its arguments, asks the app link first and
    // falls back to the local stores where the link is absent or gives nothing back.
    // Returns the exit code.
    private suspend fun execute(command: String, args: List<String>): Int = when (command) {
        "devices" -> {
            if (args.isNotEmpty()) throw IllegalArgumentException("Usage: wtfcode find-bugs devices")
            printResult(LocalTargets.devices())
        }
        "changes" -> {
            // The folder may stand alone or come with both a base and a head. Two arguments are
            // refused, so a base never arrives without its head.
            if (args.size != 1 && args.size != 3) {
                throw IllegalArgumentException("Usage: wtfcode find-bugs changes <folder> [<base> <head>]")
            }
            // `Path.of` is used here rather than `folder`, so this path is neither resolved nor
            // checked for existence before `ReviewChanges` reads it.
            val root = Path.of(args[0])
            val since = args.getOrNull(1)
            val head = args.getOrNull(2)
            printResult(ReviewChanges.read(root, since, head))
        }
        "origins" -> {
            if (args.isNotEmpty()) throw IllegalArgumentException("Usage: wtfcode find-bugs origins")
            // The linked app's answer comes first. The local scan runs only when there is no link
            // or the link returns null.
            printResult(app?.origins() ?: LocalApps.find())
        }
        "guide" -> {
            val page = args.firstOrNull()
            if (args.size <= 1) {
                // A page the guide does not know falls back to the whole guide text, as does a
                // call with no page.
                println(page?.let { FindBugsGuide.page(it, tool) ?: FindBugsGuide.text(tool) } ?: FindBugsGuide.text(tool))
                0
            } else throw IllegalArgumentException("Usage: wtfcode find-bugs guide [<page>]")
        }
        "setup" -> {
            if (args.isNotEmpty()) throw IllegalArgumentException("Usage: wtfcode find-bugs setup")
            val setup = setup()
            printResult(setup.needs())
        }
        "install" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs install <need>")
            // Starts at -1 so the first tenth, 0 included, is printed once; progress goes to stderr
            // so stdout carries only the result.
            val told = Ref.LongRef().apply { element = -1 }
            val setup = setup()
            printResult(setup.install(args[0], progress = { reportDownloadProgress(it, told) }))
        }
        "stop" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs stop <folder> <runner>")
            // Stopping a runner needs the app. No link, or a null answer from it, ends in the same
            // 503 refusal from `noApp`.
            val local = app ?: noApp()
            printResult(local.stop(folder(args[0]), args[1]) ?: noApp())
        }
        "runners" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs runners <folder>")
            val local = app ?: noApp()
            printResult(local.runners(folder(args[0])) ?: noApp())
        }
        "start" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs start <folder> <runner|->")
            val root = folder(args[0])
            val local = app ?: noApp()
            // With `-`, a runner draft is read as JSON from standard input and no name is sent.
            // With a name, the draft is null.
            val launched = if (args[1] == "-") local.propose(root, null, draft()) else local.propose(root, args[1], null)
            printResult(launched ?: noApp())
        }
        "sign-in" -> {
            if (args.size != 3) throw IllegalArgumentException("Usage: wtfcode find-bugs sign-in <folder> <name> <url>")
            val local = app ?: noApp()
            printResult(local.signIn(folder(args[0]), args[1], args[2]) ?: noApp())
        }
        "requirements" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs requirements <folder>")
            val root = folder(args[0])
            printResult(app?.requirements(root) ?: Requirements(data()).list(root))
        }
        "issue" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs issue <folder> <report.json|->")
            val root = folder(args[0])
            val note = report(args[1])
            // Without an app answer, the issue is filed locally in an `IssueBook` that shares the
            // run history in the same data folder.
            printResult(app?.issue(root, note) ?: RunHistory(data()).let { IssueBook(data(), it).add(root, note) })
        }
        "hunt" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs hunt <folder>")
            val root = folder(args[0])
            val hunt = app?.current(root) ?: HuntBook(data()).current(root)
            // A hunt whose id is empty is treated like no hunt at all, so both give the 404 below.
            hunt?.takeIf { it.id.isNotEmpty() }?.let { lines(it) }
                ?: throw FindBugsException(404, "No hunt has begun in this folder: write your plan with `plan` first.")
        }
        "plan" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs plan <folder> <plan.json|->")
            val root = folder(args[0])
            val checks = plan(args[1])
            val planned = app?.plan(root, checks) ?: HuntBook(data()).plan(root, checks)
            lines(planned)
        }
        "skip" -> {
            if (args.size < 3) throw IllegalArgumentException("Usage: wtfcode find-bugs skip <folder> <line> <why>")
            val root = folder(args[0])
            // Every word after the line id is joined into the reason, so an unquoted reason works:
            // `skip . 2 covered by unit tests` gives "covered by unit tests".
            val why = args.drop(2).joinToString(" ")
            val moved = app?.skip(root, args[1], why) ?: HuntBook(data()).skip(root, args[1], why)
            lines(moved)
        }
        "forget" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs forget <folder> <key>")
            val root = folder(args[0])
            val removed = app?.forget(root, args[1]) ?: knowledge().forget(root, args[1])
            // "forgotten" carries whatever value the app or the local knowledge store returned for
            // the removal.
            printResult(mapOf("key" to args[1], "forgotten" to removed))
        }
        "tests" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs tests <folder>")
            val root = folder(args[0])
            // Saved tests are always listed from the local run history, even when an app is
            // linked.
            printResult(TestSuite.flows(root, RunHistory(data())))
        }
        "knowledge" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs knowledge <folder>")
            val root = folder(args[0])
            printResult(facts(app?.knowledge(root) ?: knowledge().list(root)))
        }
        "learn" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs learn <folder> <facts.json|->")
            val root = folder(args[0])
            val taught = learned(args[1])
            printResult(facts(app?.learn(root, taught) ?: learnAlone(root, taught)))
        }
        "test" -> {
            // `--check` and its value are taken out first, then `--wait` from what remains. `[".",
            // "a.test", "--check", "1,2", "--wait", "30"]` gives check "1,2", wait 30 and words
            // `[".", "a.test"]`.
            val (check, given) = optionOf(args, "--check")
            val (wait, words) = waitOf(given)
            if (words.size < 2) {
                throw IllegalArgumentException(
                    "Usage: wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]",
                )
            }
            // Every word after the folder is a test file of the project's own suite, and no device
            // is used.
            tested(folder(words[0]), TestRef.Project(words.drop(1)), null, wait, check)
        }
        "run" -> {
            val (check, given) = optionOf(args, "--check")
            val (wait, words) = waitOf(given)
            // `run` takes the folder, the test and an optional device, so two or three words
            // remain once the options are removed.
            if (words.size !in 2..3) {
                throw IllegalArgumentException(
                    "Usage: wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]",
                )
            }
            val root = folder(words[0])
            // `-` reads a draft test from standard input; any other word names a saved test.
            val testRef = if (words[1] == "-") TestRef.Draft(stdin("Test").decodeToString()) else TestRef.Saved(words[1])
            tested(root, testRef, words.getOrNull(2), wait, check)
        }
        "result" -> {
            val (wait, words) = waitOf(args)
            if (words.size != 2) {
                throw IllegalArgumentException("Usage: wtfcode find-bugs result <folder> <run id> [--wait <seconds>]")
            }
            val root = folder(words[0])
            val id = words[1]
            // The local fallback finds only runs kept in the history, which are finished. An
            // unknown id gets a 404 instead of waiting.
            val answer = app?.result(root, id, wait) ?: RunAnswer.Done(
                RunHistory(data()).find(id) ?: throw FindBugsException(
                    404,
                    "No run has the id $id. A run stopped before its verdict is not kept: run the test again.",
                ),
            )
            told(root, answer)
        }
        "web" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs web <folder> <flow.yaml|->")
            val root = folder(args[0])
            val flow = source(args[1])
            // `web` and `mobile` never go through the app: each runs on a private runner, and its
            // exit code comes from the evidence status through `verdict`.
            verdict(alone { runChecks(it, root, flow) })
        }
        "mobile" -> {
            if (args.size != 3) {
                throw IllegalArgumentException("Usage: wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>")
            }
            val root = folder(args[0])
            val flow = source(args[1])
            // All three arguments are passed through, so `runMobileChecks` gets the device from
            // the list itself.
            verdict(alone { runMobileChecks(it, root, flow, args) })
        }
        else -> throw IllegalArgumentException("Unknown Find Bugs command: $command. Run wtfcode find-bugs --help.")
    }



    /**
     * Runs a test and prints its answer, returning the exit code. A linked app that answers takes
     * the whole run. Otherwise the test runs locally, is tied to a plan line, is filed in the hunt
     * book and is printed as a finished verdict.
     */
    private suspend fun tested(root: Path, test: TestRef, device: String?, wait: Long, check: String?): Int {
        // A linked app answers the run itself when one is attached.
        app?.run(root, test, device, wait, check)?.let { return told(root, it) }
        // The plan is read and `--check` is validated before any test starts, so an unknown line
        // fails with 404 without starting a run.
        val plan = HuntBook(data()).current(root)
        val lines = named(check, plan)
        // The engine follows the kind of test. Project files go to the project runner. A saved
        // spec goes to Playwright and a saved flow to Maestro, and any other saved path goes to
        // the project runner. A draft is a spec or a Maestro flow, judged by its YAML.
        var run = when (test) {
            is TestRef.Project -> projectAlone(root, test)
            is TestRef.Saved ->
                when {
                    TestRef.spec(test.path) -> specAlone(root, MaestroFlow.File(test.path))
                    TestRef.flow(test.path) -> alone { c -> runSavedEvidence(c, root, test, device) }
                    else -> projectAlone(root, test)
                }
            is TestRef.Draft ->
                MaestroFlow.Draft(test.source).let { draft ->
                    if (spec(draft)) specAlone(root, draft) else alone { c -> runDraftEvidence(c, root, draft, device) }
                }
        }
        // An explicit `--check` wins. Otherwise the run takes the first plan line matching its
        // flow and, for project tests, its files.
        val first = if (lines.isEmpty())
            plan?.linesFor(run.flow, (test as? TestRef.Project)?.files.orEmpty())
                ?.map { it.id }?.firstOrNull()
        else lines.first()
        // The run is saved again with its line, so the history entry points at that line. Without
        // a line, the run is left as the engine stored it.
        if (first != null) {
            run = run.copy(check = first)
            RunHistory(data()).save(run)
        }
        // These are all the lines the run is recorded against, not just the first one.
        val counted = if (lines.isEmpty())
            plan?.linesFor(run.flow, (test as? TestRef.Project)?.files.orEmpty())?.map { it.id }
                .orEmpty()
        else lines
        // The stamp is computed on the IO dispatcher, so it can be interrupted if the coroutine is
        // cancelled.
        val stamp = runInterruptible(Dispatchers.IO) { TestStamp.of(root, test) }
        record(root, run, counted, stamp)
        // A local run has always finished by here, so it is always answered as `Done`.
        return told(root, RunAnswer.Done(run))
    }

    /**
     * Splits the `--check` value into distinct, trimmed check ids.
     *
     * Each id must already be a line on the current hunt's plan. With no plan,
     * or an id the plan has no line for, the command fails with a 404 instead
     * of making up a line.
     */
    private fun named(check: String?, plan: Hunt?): List<String> {
        // Blank pieces and repeats are dropped, in first-seen order: `" 2, 1,2 ,,"` gives `["2",
        // "1"]`. Without `--check` the list is empty and nothing can fail.
        val ids = check.orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        // With no plan, every id counts as unknown, so any `--check` fails.
        val unknown = ids.filter { plan?.check(it) == null }
        if (unknown.isNotEmpty()) {
            throw FindBugsException(
                HttpURLConnection.HTTP_NOT_FOUND,
                if (plan == null || plan.plan.isEmpty()) {
                    "There is no plan yet, so `--check ${ids.joinToString(",")}` names no line. " +
                        "Record the plan with `plan` first."
                } else {
                    "The plan has no line ${unknown.joinToString(", ")}. " +
                        "Its lines are ${plan.plan.joinToString(", ") { "${it.id} · ${it.change}" }}."
                },
            )
        }
        return ids
    }

    /**
     * Files the run into the hunt book against the lines it ran, with the level of the
     * first line the plan knows. The entry is added even when no line is on the plan.
     */
    private suspend fun record(root: Path, run: RunEvidence, lines: List<String>, stamp: String) {
        val hunts = HuntBook(data())
        val plan = hunts.current(root)
        // Uses the level of the first line the plan knows. With no such line, the level comes from
        // the run's engine, and from Maestro when the run names no engine.
        val level = lines.firstNotNullOfOrNull { plan?.check(it)?.level }
            ?: (run.engine ?: Engine.MAESTRO).level
        hunts.add(
            root,
            HuntEntry.Ran(
                check = lines.firstOrNull(),
                checks = if (lines.size > 1) lines else emptyList(),
                // Only link the run when the shared history still knows it.
                run = run.id?.takeIf { RunHistory(data()).find(it) != null },
                level = level,
                flow = run.flow,
                engine = run.engine,
                status = run.status,
                error = run.error,
                failures = run.failures,
                source = "agent",
                startedAt = run.startedAt,
                ts = stamp,
            ),
        )
    }

    /**
     * Runs a project's tests on their own with a fresh runner, which a shutdown hook
     * stops if the process exits mid-run.
     */
    private suspend fun projectAlone(root: Path, test: TestRef): RunEvidence {
        val runner = DefaultRunner()
        val runtime = Runtime.getRuntime()
        // If the JVM exits mid-run, this hook force-closes the runner, allowing up to 5 seconds.
        val stop = Thread({ runner.close(force = true, timeoutMillis = 5_000) }, "find-bugs-stop-tests")
        runtime.addShutdownHook(stop)
        try {
            val engine = ProjectEngine(runner, RunHistory(data()), data())
            // `Quiet` throws away live output, since only the final evidence is printed.
            return engine.run(root, test, null, Quiet)
        } finally {
            // The nested `finally` removes the hook even when `shutdown` throws.
            // `removeShutdownHook` throws when the JVM is already shutting down, so its failure is
            // ignored.
            try {
                runner.shutdown()
            } finally {
                runCatching { runtime.removeShutdownHook(stop) }
            }
        }
    }

  private fun folder(path: String): Path =
    try {
      // `toRealPath` fails on a missing path and resolves links, so different spellings of one
      // folder become the same path before any store sees it.
      Path.of(path).toRealPath()
    } catch (_: IOException) {
      throw IllegalArgumentException("The folder $path does not exist.")
    }

  /**
   * A new `Knowledge` is built on each call, over the same data folder and run history.
   */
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
    // Revisions are captured before learning, so the step below can tell which facts changed.
    val before = knowledge.list(root).associate { it.fact.key to it.fact.revision }
    val learned = knowledge.learn(root, facts)
    val hunts = HuntBook(data())
    // With no open hunt, the facts are still learned, but nothing is written to a hunt book.
    hunts.current(root) ?: return learned
    learned
      .map { it.fact }
      .filter { before[it.key] != it.revision }
      .forEach { hunts.add(root, HuntEntry.Learned(key = it.key, kind = it.kind, fact = it.fact, revision = it.revision, run = it.run)) }
    return learned
  }

  /**
   * Each known fact is destructured into the stored fact, its state and its since value. `steps`
   * becomes null when empty, and `note` appears only when no facts are known.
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

  /**
   * Accepts either a bare JSON array or an object with a `facts` array. A read error or bad JSON
   * becomes an `IllegalArgumentException`, which means exit code 2.
   */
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
      val items =
        when {
          root.isArray -> root
          else -> root.path("facts")
        }
      if (!items.isArray) {
        throw IllegalArgumentException("Facts are `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", \"fact\": \"…\", \"steps\": [\"…\"], \"run\": \"<run id>\"}]}`.")
      }
      // Only key, kind, fact, steps and run come from the caller; the rest is reset to a first revision by the agent.
      items.values().map { Json.mapper.treeToValue(it, Fact::class.java).copy(proof = null, createdAt = 0L, updatedAt = 0L, revision = 1, source = "agent") }
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The facts are not the JSON `learn` takes: ${invalid.originalMessage}. Kinds are ${FactKind.entries.joinToString()}.")
    }
  }

  /**
   * Takes the same shapes as `learned`, with a bare array or a `checks` array, and maps each item
   * straight to a `Check` without resetting any field.
   */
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
      val items =
        when {
          root.isArray -> root
          else -> root.path("checks")
        }
      if (!items.isArray) {
        throw IllegalArgumentException("A plan is `{\"checks\": [{\"id\": \"1\", \"change\": \"…\", \"level\": \"UNIT\", \"why\": \"…\"}]}`.")
      }
      items.values().map { Json.mapper.treeToValue(it, Check::class.java) }
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The plan is not the JSON one takes: ${invalid.originalMessage}. Levels are UNIT, INTEGRATION and UI.")
    }
  }

  /**
   * Prints the hunt's id and one map per plan line with what its runs showed. `rewritten` is null
   * when its count is zero, and the exit code is always 0.
   */
  private fun lines(hunt: Hunt): Int =
    printResult(
      mapOf(
        "hunt" to hunt.id,
        "lines" to
          hunt.lines.map {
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

  /**
   * The browser setup and the checks share the distribution of one `MaestroInstall`, kept in the
   * `maestro` folder of the data directory.
   */
  private fun setup(): SetupCheck {
    val flows = maestro()
    return SetupCheck(BrowserSetup(data(), flows.distribution), flows)
  }

  /**
   * `maestro` lives next to the `find-bugs` data folder built by `data`, and both come from the
   * same `AppDirs.data(env)` root.
   */
  private fun maestro(): MaestroInstall = MaestroInstall(AppDirs.data(env).toAbsolutePath().normalize().resolve("maestro"))

  /**
   * Returning `Nothing` lets the refusal sit on the right of `?:`, both for a missing link and for
   * a null answer from it.
   */
  private fun noApp(): Nothing =
    throw FindBugsException(
      503,
      "The app is not open on this folder, so its runners cannot be listed or started from here. Go on without them: start the program yourself the way the project does (its README, package.json scripts, build files), in the background, or ask the person in your reply to start it. Then write your tests and run them.",
    )

  /**
   * Reads the runner draft from standard input only. Bad JSON becomes an
   * `IllegalArgumentException` and so exit code 2.
   */
  private fun draft(): RunnerDraft =
    try {
      Json.mapper.readValue(stdin("Runner").decodeToString(), RunnerDraft::class.java)
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException("The runner is not the JSON one takes: ${invalid.originalMessage}")
    }

  private fun data(): Path = AppDirs.data(env).toAbsolutePath().normalize().resolve("find-bugs")

  /**
   * `-` reads the flow's YAML from standard input as a draft; any other value is kept as a file
   * path, without being opened here.
   */
  private fun source(file: String): MaestroFlow =
    if (file == "-") {
      MaestroFlow.Draft(yaml = stdin("Test").decodeToString())
    } else {
      MaestroFlow.File(file)
    }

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
      Json.mapper.readValue(text, IssueReport::class.java)
    } catch (invalid: JacksonException) {
      throw IllegalArgumentException(
        "The report is not the JSON an issue takes: ${invalid.originalMessage}"
      )
    }
  }

  /** Standard input, refused past 512 KiB. */
  private fun stdin(what: String): ByteArray {
    // Reading one byte past the limit shows an overflow without reading the whole stream: 524288
    // bytes pass, while 524289 fail with the message.
    val limit = 524288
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
    runtime.addShutdownHook(stop)
    try {
      // `maestro()::distribution` is bound to a `MaestroInstall` created at this point, which
      // `MaestroChecks` asks for the distribution.
      return test(MaestroChecks(runner, data(), maestro()::distribution))
    } finally {
      try {
        runner.shutdown()
      } finally {
        runCatching { runtime.removeShutdownHook(stop) }
      }
    }
  }

  /**
   * Prints a finished run's evidence, leaving out what is empty or unset, and returns the exit
   * code for its status.
   */
  private fun verdict(result: RunEvidence): Int {
    // Only cases that did not pass are listed. A fully passing run shows no `cases` key.
    val cases = result.cases.filter { it.status != CaseStatus.PASSED }
    val failures = result.failures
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
        // Exit code 4 tells the caller that the run is still going in the app.
        RUNNING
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
        // A stopped run exits as blocked (3), the same code as a refusal.
        3
      }
    }


    // Takes `option` and the value after it out of args; the value is null when the option is absent.
    private fun optionOf(args: List<String>, option: String): Pair<String?, List<String>> {
        val at = args.indexOf(option)
        if (at < 0) {
            return null to args
        }
        // A blank value counts as missing, and a value starting with `--` is refused: `--check
        // --wait 30` fails here. Only the first occurrence of the option is removed.
        val value = args.getOrNull(at + 1)?.trim()?.ifEmpty { null }
        require(value != null && !value.startsWith("--")) { "$option takes a value." }
        return value to args.filterIndexed { index, _ -> index != at && index != at + 1 }
    }

    // Takes `--wait` and its seconds out of args; 90 seconds when the option is absent.
    private fun waitOf(args: List<String>): Pair<Long, List<String>> {
        val at = args.indexOf("--wait")
        if (at < 0) {
            return WAIT to args
        }
        // A missing or non-numeric value fails just like one out of range: `--wait 5` and `--wait
        // abc` both give exit code 2.
        val seconds = args.getOrNull(at + 1)?.toLongOrNull()
        require(seconds != null && seconds in 10L..600L) { "--wait takes seconds, from 10 to 600." }
        return seconds to args.filterIndexed { index, _ -> index != at && index != at + 1 }
    }

    // Prints the result as JSON and returns the process exit code for the status.
    private fun printResult(result: Any, status: CheckStatus = CheckStatus.PASSED): Int {
        println(Json.write(result))
        // The `when` covers every status, so a new `CheckStatus` value would stop this from
        // compiling until it gets a code.
        return when (status) {
            CheckStatus.PASSED -> 0
            CheckStatus.FAILED -> 1
            CheckStatus.BLOCKED -> 3
        }
    }


    /**
     * A run listener that ignores everything and reports that nobody is watching, for local
     * project runs.
     */
    private object Quiet : RunLive {
        override suspend fun started(id: String, platform: String, device: String?) {}

        override suspend fun output(text: String) {}

        override suspend fun screen(picture: String, frame: Int) {}

        override suspend fun steps(steps: List<FlowStep>) {}

        override suspend fun picture(path: String) {}

        override fun watched(): Boolean = false
    }

    internal companion object {
        const val MEGABYTE = 1_000_000L
        /**
         * The default wait, in seconds, when `--wait` is absent. It falls inside the 10 to 600
         * range that `waitOf` enforces.
         */
        const val WAIT = 90L
        /**
         * The exit code for a run still going in the app, printed by `told`.
         */
        const val RUNNING = 4
        /**
         * Printed for empty arguments or a lone help flag. Its exit codes match those produced in
         * `run`, `printResult` and `told`.
         */
        const val USAGE = "Usage:\n  wtfcode find-bugs guide [<page>]                           How to hunt for bugs with these commands, short: read it first; a page is one topic of it (plan, run, issue\u2026) or a skill (how to write one kind of test)\n  wtfcode find-bugs knowledge <folder>                       What earlier hunts learned about the app, each fact with whether it still holds\n  wtfcode find-bugs learn <folder> <facts.json|->            Keep what a run taught you about the app; a known key is updated\n  wtfcode find-bugs forget <folder> <key>                    Forget a fact that no longer holds\n  wtfcode find-bugs changes <folder> [<base> <head>]         Resolve a Git review range\n  wtfcode find-bugs setup                                    What this machine lacks before tests can run\n  wtfcode find-bugs install <need>                           Fetch a need the app can install (maestro, chromedriver)\n  wtfcode find-bugs runners <folder>                         The folder's saved runners, with their state and address\n  wtfcode find-bugs start <folder> <runner|->                Ask the person to start a runner; - reads one written from the code\n  wtfcode find-bugs stop <folder> <runner>                   Stop a runner\n  wtfcode find-bugs sign-in <folder> <name> <url>            Ask the person to sign in themselves at a local address; tests start from it with // session: by-hand:<name>\n  wtfcode find-bugs origins                                  Discover running local HTTP apps\n  wtfcode find-bugs devices                                  Discover Android devices and booted iOS simulators\n  wtfcode find-bugs tests <folder>                           List the saved tests (.maestro, .playwright) with their last results\n  wtfcode find-bugs plan <folder> <plan.json|->              Write the hunt's plan: each change with its level (UNIT, INTEGRATION, UI) and why\n  wtfcode find-bugs skip <folder> <line> <why>               Say why a line of the plan is not checked\n  wtfcode find-bugs hunt <folder>                            Each line of the plan with what its runs showed\n  wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]\n                                                             Run the project's own tests with its own command, as a runner\n  wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]\n                                                             Run a test: a project test file with its own command, a Playwright spec or a flow with a url in\n                                                             headless Chrome, a flow with an appId on a device that has its app; past the wait (90 s) it prints\n                                                             RUNNING and goes on in the app\n  wtfcode find-bugs result <folder> <run id> [--wait <seconds>]\n                                                             Wait for a run's verdict, or read a kept one\n  wtfcode find-bugs requirements <folder>                    What the person says the app is meant to do: files of the folder and pasted text\n  wtfcode find-bugs issue <folder> <report.json|->           Report a bug a run showed\n  wtfcode find-bugs web <folder> <flow.yaml|->               Run a flow in headless Chrome\n  wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>   Run a flow on the named device\n\nUse - to read a test or a report from stdin. Every command prints JSON.\n\nExit status: 0 success, 1 failed check, 2 invalid input, 3 blocked, 4 still running (run `next`)."
    }
}
