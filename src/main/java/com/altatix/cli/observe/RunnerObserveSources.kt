/*
 * Turns each runner configuration under root into a viewer choice with a display command, the
 * state of its latest run, and the environment entries named in ObserveRunner.SETTINGS. Group
 * configurations are kept here and flagged with isGroup.
 */
package com.altatix.cli.observe

import com.altatix.observability.chat.ObserveRunner
import com.altatix.observability.chat.ObserveRunners
import com.altatix.runner.Runner
import java.nio.file.Path

/** Runner configurations in the tool, plus each one's latest run, become the viewer's choices. */
class RunnerObserveSources(private val runnerOf: () -> Runner) : ObserveRunners {
    override suspend fun list(root: Path): List<ObserveRunner> {
        val runner = runnerOf()
        // The runs snapshot is read once before mapping, so every configuration is matched against
        // the same list.
        val runs = runner.runs.value
        return runner.configurations(root).map { config ->
            val launch = config.definition.launch
            // Non-group commands join executable, command and args with spaces, skipping a null
            // executable or command. lastRun is the state of the run with the latest startedAt, or
            // "never" when none exists.
            ObserveRunner(
                id = config.id,
                name = config.definition.name,
                language = config.definition.toolchain,
                command = if (launch.mode == "group") {
                    "several runners together"
                } else {
                    (listOfNotNull(launch.executable, launch.command) + launch.args).joinToString(" ")
                },
                lastRun = runs.filter { it.configurationId == config.id }.maxByOrNull { it.startedAt }?.state
                    ?: "never",
                isGroup = launch.mode == "group",
                settings = config.definition.env.filterKeys { it in ObserveRunner.SETTINGS },
            )
        }
    }
}
