package com.altatix.cli.findbugs

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.issue.IssueBook
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.suite.TestSuite
import com.altatix.findbugs.target.LocalApps
import com.altatix.findbugs.target.LocalTargets
import java.nio.file.Path

class FindBugsCommand(
    private val app: FindBugsAppLink?,
    // The launcher's command name, used in the text `guide` prints.
    private val tool: String = "wtfcode",
) {
    // Runs one find-bugs subcommand: checks its arguments, asks the app link first and
    // falls back to the local stores where the link is absent or gives nothing back.
    // Returns the exit code.
    private suspend fun execute(command: String, args: List<String>): Int = when (command) {
        "devices" -> {
            if (args.isNotEmpty()) throw IllegalArgumentException("Usage: wtfcode find-bugs devices")
            printResult(LocalTargets.devices())
        }
        "changes" -> {
            // Base and head must come together: one or three arguments, never two. With one, both
            // are null.
            if (args.size != 1 && args.size != 3) {
                throw IllegalArgumentException("Usage: wtfcode find-bugs changes <folder> [<base> <head>]")
            }
            val root = Path.of(args[0])
            val since = args.getOrNull(1)
            val head = args.getOrNull(2)
            printResult(ReviewChanges.read(root, since, head))
        }
        "origins" -> {
            if (args.isNotEmpty()) throw IllegalArgumentException("Usage: wtfcode find-bugs origins")
            printResult(app?.origins() ?: LocalApps.find())
        }
        "guide" -> {
            val page = args.firstOrNull()
            if (args.size <= 1) {
                // With no page, or a page name that FindBugsGuide does not know, the full guide
                // text is printed instead.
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
            // Starts at -1 so the first progress value, 0 included, is always printed. After that
            // a value is printed only when it differs from the last one, so repeated reports stay
            // silent. Progress goes to stderr so stdout carries only the result.
            var told = -1L
            val setup = setup()
            printResult(
                setup.install(args[0], progress = { done ->
                    if (done != told) {
                        told = done
                        System.err.println(done)
                    }
                }),
            )
        }
        "stop" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs stop <folder> <runner>")
            val local = app ?: noApp()
            // A null answer from the link is handled the same way as having no link at all.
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
            // "-" means the runner is a draft with no name, and propose gets a null runner.
            // Otherwise it gets the runner name and a null draft, never both.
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
            // Without a link, the issue is stored locally. The IssueBook is given a RunHistory
            // over the same data() store.
            printResult(app?.issue(root, note) ?: RunHistory(data()).let { IssueBook(data(), it).add(root, note) })
        }
        "hunt" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs hunt <folder>")
            val root = folder(args[0])
            val hunt = app?.current(root) ?: HuntBook(data()).current(root)
            // A hunt with an empty id counts as no hunt, so it gives the same 404 as a missing
            // one.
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
            // Every word after the line is joined into the reason, so a reason with spaces needs
            // no quoting.
            val why = args.drop(2).joinToString(" ")
            val moved = app?.skip(root, args[1], why) ?: HuntBook(data()).skip(root, args[1], why)
            lines(moved)
        }
        "forget" -> {
            if (args.size != 2) throw IllegalArgumentException("Usage: wtfcode find-bugs forget <folder> <key>")
            val root = folder(args[0])
            val removed = app?.forget(root, args[1]) ?: knowledge().forget(root, args[1])
            // The key is echoed back with the store's answer, so the caller can tell which key the
            // result refers to.
            printResult(mapOf("key" to args[1], "forgotten" to removed))
        }
        "tests" -> {
            if (args.size != 1) throw IllegalArgumentException("Usage: wtfcode find-bugs tests <folder>")
            val root = folder(args[0])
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
            // --check is taken out first and --wait second. The positional words are counted only
            // after both are removed.
            val (check, given) = optionOf(args, "--check")
            val (wait, words) = waitOf(given)
            if (words.size < 2) {
                throw IllegalArgumentException(
                    "Usage: wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]",
                )
            }
            tested(folder(words[0]), TestRef.Project(words.drop(1)), null, wait, check)
        }
        "run" -> {
            val (check, given) = optionOf(args, "--check")
            val (wait, words) = waitOf(given)
            // The device is optional: two words with no device, or three with one.
            if (words.size !in 2..3) {
                throw IllegalArgumentException(
                    "Usage: wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]",
                )
            }
            val root = folder(words[0])
            // "-" reads the test text from stdin as an unsaved draft. Any other word names a saved
            // test.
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
            // Without a link, only the local run history is consulted. A run found there is always
            // wrapped as Done, and the wait is not used. An unknown id gives a 404.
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
            verdict(alone { it.runWeb(root, flow) })
        }
        "mobile" -> {
            if (args.size != 3) {
                throw IllegalArgumentException("Usage: wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>")
            }
            val root = folder(args[0])
            val flow = source(args[1])
            verdict(alone { it.runMobile(root, flow, args[2]) })
        }
        else -> throw IllegalArgumentException("Unknown Find Bugs command: $command. Run wtfcode find-bugs --help.")
    }

    private companion object
}
