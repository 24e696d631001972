package com.altatix.cli

import java.nio.file.Path

/**
 * Maps the pid of every unfinished run that belongs to one of the configurations under [root]
 * to that run's name; runs without a pid are left out.
 */
internal suspend fun App.runningPidNames(root: Path): Map<Long, String> {
    // A set gives each run a hash lookup for membership.
    val owned = runner.configurations(root).map { it.id }.toSet()
    // If two runs share a pid, only the later run's name is kept.
    return runner.runs.value
        .filter { run -> run.endedAt == null && run.configurationId in owned }
        .mapNotNull { run -> run.pid?.let { it to run.name } }
        .toMap()
}
