/*
 * Gives a callable object that asks the app's runner for the root's configurations and returns
 * their ids as a set.
 */
package com.altatix.cli

import java.nio.file.Path

class AppObservabilityRunnerIds(
    private val app: App,
) {
    // Ids of the run configurations that are not groups.
    suspend operator fun invoke(root: Path): Set<String> =
        app.runner.configurations(root)
            .filterNot { it.definition.launch.mode == "group" }
            .map { it.id }
            .toSet()
}
