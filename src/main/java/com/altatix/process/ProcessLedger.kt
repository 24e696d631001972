/*
 * Snapshots the live descendants of a process, with whatever command, arguments, start time and
 * CPU time the operating system reports for each.
 */
package com.altatix.process

import kotlin.jvm.optionals.getOrNull

/** One process this program started, directly or through another. */
data class LedgerEntry(val pid: Long, val parent: Long?, val command: String, val arguments: List<String>, val startedAt: Long?, val cpuMillis: Long?)

data class LedgerReport(val pid: Long, val processes: List<LedgerEntry>)

/** The processes that live under [root]: what the program has running besides itself. */
class ProcessLedger(private val root: ProcessHandle) {
    /**
     * Each call takes a fresh snapshot; info that goes unreported becomes an empty command or
     * argument list and a null start or CPU time.
     */
    fun report(): LedgerReport = LedgerReport(
        root.pid(),
        root.descendants().filter { it.isAlive }.map { process ->
            val info = process.info()
            LedgerEntry(
                process.pid(),
                process.parent().getOrNull()?.pid(),
                info.command().getOrNull().orEmpty(),
                info.arguments().getOrNull()?.toList().orEmpty(),
                info.startInstant().getOrNull()?.toEpochMilli(),
                info.totalCpuDuration().getOrNull()?.toMillis(),
            )
        }.toList(),
    )

    companion object {
        // APP is rooted at the current JVM process, so its report lists this program's children
        // and their descendants.
        val APP = ProcessLedger(ProcessHandle.current())
    }
}
