package com.altatix.cli.findbugs

import com.altatix.findbugs.FindBugsException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * The environment and stdin default to the process's own but can be passed in, so both can be
 * replaced when the command is driven from code.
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

    fun run(args: List<String>): Int {
        // Only a lone --help or -h prints usage; with any other argument, the flag goes to the
        // subcommand instead.
        if (args.isEmpty() || args == listOf("--help") || args == listOf("-h")) {
            println(USAGE)
            return 0
        }
        return try {
            // The first argument names the subcommand and the rest are passed to it unchanged.
            runBlocking { execute(args.first(), args.drop(1)) }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the catch-all Exception branch below, so a cancelled
            // run is not reported as exit status 3.
            throw cancelled
        } catch (invalid: IllegalArgumentException) {
            // Bad arguments map to exit status 2, "invalid input" in USAGE.
            System.err.println(invalid.message)
            2
        } catch (refused: FindBugsException) {
            System.err.println(refused.message)
            // A refusal with status 400 counts as invalid input (2); any other status counts as
            // blocked (3).
            if (refused.status == 400) 2 else 3
        } catch (failure: Exception) {
            // The message can be null, so the class name is printed to keep the error line from
            // reading "null".
            System.err.println(failure.message ?: failure::class.java.simpleName)
            3
        }
    }

    private companion object {
        /**
         * Decimal, so 5 * MEGABYTE is 5,000,000 bytes, not 5,242,880.
         */
        const val MEGABYTE = 1_000_000L
        /**
         * In seconds, the same 90 s default wait that USAGE describes for run.
         */
        const val WAIT = 90L
        /**
         * Matches exit status 4, "still running", in USAGE.
         */
        const val RUNNING = 4
        const val USAGE = "Usage:\n  wtfcode find-bugs guide [<page>]                           How to hunt for bugs with these commands, short: read it first; a page is one topic of it (plan, run, issue\u2026) or a skill (how to write one kind of test)\n  wtfcode find-bugs knowledge <folder>                       What earlier hunts learned about the app, each fact with whether it still holds\n  wtfcode find-bugs learn <folder> <facts.json|->            Keep what a run taught you about the app; a known key is updated\n  wtfcode find-bugs forget <folder> <key>                    Forget a fact that no longer holds\n  wtfcode find-bugs changes <folder> [<base> <head>]         Resolve a Git review range\n  wtfcode find-bugs setup                                    What this machine lacks before tests can run\n  wtfcode find-bugs install <need>                           Fetch a need the app can install (maestro, chromedriver)\n  wtfcode find-bugs runners <folder>                         The folder's saved runners, with their state and address\n  wtfcode find-bugs start <folder> <runner|->                Ask the person to start a runner; - reads one written from the code\n  wtfcode find-bugs stop <folder> <runner>                   Stop a runner\n  wtfcode find-bugs sign-in <folder> <name> <url>            Ask the person to sign in themselves at a local address; tests start from it with // session: by-hand:<name>\n  wtfcode find-bugs origins                                  Discover running local HTTP apps\n  wtfcode find-bugs devices                                  Discover Android devices and booted iOS simulators\n  wtfcode find-bugs tests <folder>                           List the saved tests (.maestro, .playwright) with their last results\n  wtfcode find-bugs plan <folder> <plan.json|->              Write the hunt's plan: each change with its level (UNIT, INTEGRATION, UI) and why\n  wtfcode find-bugs skip <folder> <line> <why>               Say why a line of the plan is not checked\n  wtfcode find-bugs hunt <folder>                            Each line of the plan with what its runs showed\n  wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]\n                                                             Run the project's own tests with its own command, as a runner\n  wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]\n                                                             Run a test: a project test file with its own command, a Playwright spec or a flow with a url in\n                                                             headless Chrome, a flow with an appId on a device that has its app; past the wait (90 s) it prints\n                                                             RUNNING and goes on in the app\n  wtfcode find-bugs result <folder> <run id> [--wait <seconds>]\n                                                             Wait for a run's verdict, or read a kept one\n  wtfcode find-bugs requirements <folder>                    What the person says the app is meant to do: files of the folder and pasted text\n  wtfcode find-bugs issue <folder> <report.json|->           Report a bug a run showed\n  wtfcode find-bugs web <folder> <flow.yaml|->               Run a flow in headless Chrome\n  wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>   Run a flow on the named device\n\nUse - to read a test or a report from stdin. Every command prints JSON.\n\nExit status: 0 success, 1 failed check, 2 invalid input, 3 blocked, 4 still running (run `next`)."
    }
}
