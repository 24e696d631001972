package com.altatix.cli.demo

import com.altatix.cli.runner.RunnerWords
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DemoRunner
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.Runner
import java.nio.file.Path

/**
 * The runners shown to the demo: the saved ones and those the runner suggests.
 * It only reads.
 *
 * The [runnerOf] is held rather than the runner itself, so every read asks the
 * runner that is current at that moment.
 */
class RunnerDemoServices(
    private val runnerOf: () -> Runner,
    private val files: suspend () -> List<String>,
) {
    /**
     * Each access calls runnerOf again, so two reads in one listing may reach different runners if
     * it changes between them.
     */
    private val runner: Runner get() = runnerOf()

    /** What it can show: the saved runners that serve, then the suggested ones. */
    suspend fun list(root: Path): List<DemoRunner> = candidates(root).map { it.runner }

    private class Candidate(val runner: DemoRunner)

    /** What to run: the saved runners, then what the runner found by looking. */
    private suspend fun candidates(root: Path): List<Candidate> {
        val configured = runner.configurations(root).filter { serves(it.definition) }
        val named = configured.map { it.definition.name.lowercase() }.toSet()
        /**
         * Suggestions whose names match a saved runner, ignoring case, are dropped, and repeated
         * suggested names keep only the first, so a saved "Dev" hides a suggested "dev".
         */
        val found =
            runner
                .suggestions(root, files())
                .map { it.definition }
                .filter { serves(it) && it.name.lowercase() !in named }
                .distinctBy { it.name.lowercase() }

        /**
         * Only saved runners look up a past run; suggested ones always show state "never" and
         * their own app URL.
         */
        return configured.map { Candidate(describe(it.definition, true, latest(it.id))) } +
            found.map { Candidate(describe(it, false, null)) }
    }

    private fun describe(
        definition: RunConfigurationRequest,
        saved: Boolean,
        run: RunResponse?,
    ): DemoRunner =
        DemoRunner(
            name = definition.name,
            command = if (definition.launch.mode == "group") "several runners together" else command(definition.launch),
            cwd = definition.cwd,
            saved = saved,
            state = run?.state ?: "never",
            urls = listOfNotNull(run?.appUrl ?: definition.appUrl),
        )

    /** The most recent take a saved runner had, if it was ever run. */
    private fun latest(configurationId: String?): RunResponse? =
        configurationId?.let { id ->
            runner.runs.value
                .filter { it.configurationId == id }
                .maxByOrNull { it.startedAt }
        }

    /**
     * Whether a definition keeps serving: a group always does; otherwise its words
     * must not name a finishing task, and must name a serving one or carry an app URL.
     */
    private fun serves(definition: RunConfigurationRequest): Boolean {
        if (definition.launch.mode == "group") return true
        // NOT_SERVING is checked first and wins: words holding both "dev" and "test" do not serve.
        val words = RunnerWords.of("${definition.name} ${command(definition.launch)}")
        return !NOT_SERVING.containsMatchIn(words) &&
            (SERVING.containsMatchIn(words) || definition.appUrl != null)
    }

    /**
     * A null executable or command is skipped: executable "npm", command "run" and args ["dev"]
     * give "npm run dev".
     */
    private fun command(launch: RunLaunch): String = (listOfNotNull(launch.executable, launch.command) + launch.args).joinToString(" ")

    private companion object {
        val SERVING =
            Regex(
                "\\b(dev|start|serve|run|bootRun|preview|up|compose|server|api)\\b",
                RegexOption.IGNORE_CASE,
            )

        // Words of commands that finish rather than serve.
        val NOT_SERVING =
            Regex(
                "\\b(test|tests|lint|build|check|typecheck|format|e2e|down)\\b",
                RegexOption.IGNORE_CASE,
            )
    }
}
