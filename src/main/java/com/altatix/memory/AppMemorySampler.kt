/*
 * Takes snapshots of this process's memory from the JVM memory bean, together with the VmRSS line
 * of a Linux status file, stamped with the current wall-clock time.
 */
package com.altatix.memory

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

/** The program's memory: the JVM's heap and non-heap, and what the OS counts as resident. */
data class AppMemory(val heapUsed: Long, val heapMax: Long, val nonHeapUsed: Long, val rss: Long?, val at: Long)

class AppMemorySampler(private val status: Path = Path.of("/proc/self/status")) {
    fun sample(): AppMemory {
        val memory = ManagementFactory.getMemoryMXBean()
        // heapMax is -1 when the JVM sets no heap limit.
        return AppMemory(memory.heapMemoryUsage.used, memory.heapMemoryUsage.max, memory.nonHeapMemoryUsage.used, rss(), System.currentTimeMillis())
    }

    /** Asks the JVM to collect garbage now. */
    fun free() = System.gc()

    // Linux reports the resident set in kB; elsewhere it is unknown.
    private fun rss(): Long? = runCatching {
        // A line such as "VmRSS:  12345 kB" splits into fields, and field 1 times 1024 gives
        // bytes; a missing file or line gives null.
        Files.readAllLines(status).first { it.startsWith("VmRSS:") }.split(Regex("\\s+"))[1].toLong() * 1024
    }.getOrNull()
}
