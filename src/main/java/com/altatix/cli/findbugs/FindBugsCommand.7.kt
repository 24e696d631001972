package com.altatix.cli.findbugs

import com.altatix.client.Json
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.RunLive
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.step.FlowStep

class FindBugsCommand(
    private val readCheck: (checkId: String) -> Check? = Checks.make.registry::get,
    private val print: (String) -> Unit = ::println,
) {

    // Takes `option` and the value after it out of args; the value is null when the option is absent.
    private fun optionOf(args: List<String>, option: String): Pair<String?, List<String>> {
        // Only the first occurrence is taken out; a repeated option stays in the returned args.
        val at = args.indexOf(option)
        if (at < 0) {
            return null to args
        }
        val value = args.getOrNull(at + 1)?.trim()?.ifEmpty { null }
        // A missing or blank value, or a following option as in "--x --y", fails here rather than
        // being taken as the value.
        require(value != null && !value.startsWith("--")) { "$option takes a value." }
        return value to args.filterIndexed { index, _ -> index != at && index != at + 1 }
    }

    // Takes `--wait` and its seconds out of args; 90 seconds when the option is absent.
    private fun waitOf(args: List<String>): Pair<Long, List<String>> {
        val at = args.indexOf("--wait")
        if (at < 0) {
            return 90L to args
        }
        val seconds = args.getOrNull(at + 1)?.toLongOrNull()
        // A non-number fails the same way as a number outside 10..600.
        require(seconds != null && seconds in 10L..600L) { "--wait takes seconds, from 10 to 600." }
        return seconds to args.filterIndexed { index, _ -> index != at && index != at + 1 }
    }

    // Prints the result as JSON and returns the process exit code for the status.
    private fun printResult(result: Any, status: CheckStatus = CheckStatus.PASSED): Int {
        println(Json.write(result))
        return when (status) {
            CheckStatus.PASSED -> 0
            CheckStatus.FAILED -> 1
            CheckStatus.BLOCKED -> 3
        }
    }

    private companion object

    /**
     * A RunLive that drops every event and reports itself as not watched.
     */
    private object Quiet : RunLive {
        override suspend fun started(id: String, platform: String, device: String?) {}

        override suspend fun output(text: String) {}

        override suspend fun screen(picture: String, frame: Int) {}

        override suspend fun steps(steps: List<FlowStep>) {}

        override suspend fun picture(path: String) {}

        override fun watched(): Boolean = false
    }
}
