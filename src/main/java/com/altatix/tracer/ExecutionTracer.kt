/*
 * Lists the machine's processes and builds call-count profiles of chosen programs, held in memory
 * as sessions keyed by short random ids. A JVM session runs a coroutine that repeatedly calls jcmd
 * Thread.print, parses the thread stacks and counts each distinct stack. A python-sampler session
 * instead gives the program environment variables, so a copied sitecustomize.py writes samples to
 * <id>.samples, and that file is read lazily whenever the session is asked for. response() folds
 * the counted stacks into per-function self and total counts. A session's stack map and counters
 * are changed only under a lock on that session.
 */
package com.altatix.tracer

import com.altatix.client.response.TraceFunction
import com.altatix.client.response.TraceLaunch
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracerProcess
import com.altatix.client.response.TracerProcessesResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Lists this machine's processes and samples their stacks: a JVM through `jcmd <pid> Thread.print`,
 * a Python program through the python-sampler adapter it is started with. Sessions live in memory;
 * the adapter's files go under [dir].
 */
class ExecutionTracer(private val dir: Path) {
    /**
     * file is null when a frame has no source file.
     */
    private data class Frame(val name: String, val file: String?)

    /**
     * exact keeps stacks from threads in every state, not just RUNNABLE ones. launch is set only
     * for python-sampler sessions.
     */
    private class Session(val id: String, val adapter: String, val exact: Boolean, val launch: TraceLaunch?) {
        /**
         * pid, state, note and reason are volatile because the sampling coroutine writes them
         * while request threads read them.
         */
        @Volatile var pid: Long? = null
        @Volatile var state = "waiting"
        @Volatile var note: String? = null
        @Volatile var reason: String? = null
        /**
         * samples, read and stacks are guarded by synchronized(session), not by volatile.
         */
        var samples = 0
        /**
         * read is the byte offset in the python samples file up to which lines have already been
         * counted.
         */
        var read = 0L
        /**
         * Each whole stack, innermost frame first, is counted as one key, so the same stack seen
         * again only adds to its count.
         */
        val stacks = HashMap<List<Frame>, Int>()
        var job: Job? = null
        var process: Process? = null
    }

    /**
     * The SupervisorJob keeps one session's failed sampler from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * jcmd is taken from the running JDK's own bin folder, not from the PATH.
     */
    private val jcmd = Path.of(System.getProperty("java.home"), "bin", "jcmd")

    fun processes(): TracerProcessesResponse {
        val listed = try {
            ProcessHandle.allProcesses().use { all ->
                all.toList().mapNotNull { handle ->
                    val info = handle.info()
                    // Processes whose command cannot be read, often those of other users, are left
                    // out.
                    val command = info.command().orElse(null) ?: return@mapNotNull null
                    // When the full command line is hidden, the bare command stands in for it.
                    val line = info.commandLine().orElse(command)
                    TracerProcess(
                        handle.pid(), info.startInstant().map { it.toEpochMilli() }.orElse(0), command.substringAfterLast('/'),
                        line, info.user().orElse(null), command.substringAfterLast('/') == "java",
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure while walking the process table becomes a 503 for the whole listing.
            throw TracerException(503, "Could not list processes: ${e.message}")
        }
        return TracerProcessesResponse(listed.sortedBy { it.pid }, System.currentTimeMillis())
    }

    fun sessions(): List<TraceSessionResponse> = sessions.values.map { response(it, "all") }.sortedBy { it.id }

    /** [scope] `project` leaves out the runtime's own functions (the JDK, the Python library). */
    fun session(id: String, scope: String): TraceSessionResponse = response(sessionOf(id), scope)

    /** Samples JVM [pid]; [startedAt] must match its start so a reused pid is not sampled. */
    fun attach(pid: Long, startedAt: Long? = null, intervalMs: Long? = null, exact: Boolean = false): TraceSessionResponse {
        // A pid that has already exited counts as missing.
        val handle = ProcessHandle.of(pid).orElse(null)?.takeIf { it.isAlive } ?: throw TracerException(404, "There is no process $pid.")
        val started = handle.info().startInstant().map { it.toEpochMilli() }.orElse(0)
        // An unknown start time is 0, so a caller passing a real startedAt for such a process is
        // refused.
        if (startedAt != null && startedAt != started) throw TracerException(409, "Process $pid is not the one asked for; it was started again.")
        // Only the file name of the command is checked, so any executable named java passes.
        if (handle.info().command().orElse("").substringAfterLast('/') != "java") throw TracerException(422, "Only JVM processes can be attached to here.")
        val session = Session(UUID.randomUUID().toString().take(8), "jvm", exact, null)
        session.pid = pid
        sessions[session.id] = session
        // The session is registered before sampling starts, so it is already visible while the
        // first dump is taken.
        session.job = scope.launch { sampleJvm(session, handle, interval(intervalMs)) }
        return response(session, "all")
    }

    /** Prepares a session whose program is started later with [TraceSessionResponse.launch]'s environment. */
    fun launch(adapter: String, intervalMs: Long? = null): TraceSessionResponse {
        if (adapter != PYTHON) throw TracerException(400, "Programs can be launched under $PYTHON only.")
        val id = UUID.randomUUID().toString().take(8)
        // All python sessions share one adapter folder, and the script is copied over on every
        // launch.
        val folder = dir.resolve(PYTHON)
        Files.createDirectories(folder)
        javaClass.getResourceAsStream("sitecustomize.py")!!.use { Files.copy(it, folder.resolve("sitecustomize.py"), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        val samples = dir.resolve("$id.samples")
        // A file left from an earlier session with the same id would be counted again, so it is
        // removed first.
        Files.deleteIfExists(samples)
        // PYTHONPATH points the interpreter at the copied sitecustomize.py. The other two
        // variables tell it which file to write and how often to sample.
        val env = mapOf("PYTHONPATH" to folder.toString(), "WTFCODE_SAMPLES" to samples.toString(), "WTFCODE_SAMPLE_MS" to "${interval(intervalMs)}")
        val session = Session(id, adapter, false, TraceLaunch(env))
        sessions[id] = session
        return response(session, "all")
    }

    /** Starts shell command [target] under [adapter] (`jvm` or python-sampler) and samples it. */
    fun start(adapter: String, target: String, intervalMs: Long? = null, exact: Boolean = false): TraceSessionResponse {
        if (target.isBlank()) throw TracerException(400, "Say what to start.")
        // For python-sampler this creates the session and its environment first. Any other adapter
        // that is not jvm is refused there with a 400.
        val launched = if (adapter == "jvm") null else launch(adapter, intervalMs)
        // exec makes the shell replace itself with the target, so the pid started here is the
        // program's own pid. Its output is thrown away.
        val builder = ProcessBuilder("/bin/sh", "-c", "exec $target").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        launched?.launch?.env?.let { builder.environment().putAll(it) }
        val process = builder.start()
        // A python session gets its pid later from the samples file. A jvm session is created here
        // and sampled through the child's handle.
        val session = launched?.let { sessionOf(it.id) } ?: Session(UUID.randomUUID().toString().take(8), "jvm", exact, null).also {
            sessions[it.id] = it
            it.pid = process.pid()
            it.job = scope.launch { sampleJvm(it, process.toHandle(), interval(intervalMs)) }
        }
        // Keeping the process lets end() destroy what start() launched; attached processes are
        // never killed.
        session.process = process
        return response(session, "all")
    }

    fun detach(id: String): TraceSessionResponse {
        val session = sessionOf(id)
        // The session stays listed with its counts; only sampling stops.
        end(session, "Detached.")
        return response(session, "all")
    }

    fun reset(id: String): TraceSessionResponse {
        val session = sessionOf(id)
        synchronized(session) {
            // Counts are cleared under the same lock the sampler takes, so a dump being merged
            // cannot land half before and half after the clear.
            session.stacks.clear()
            session.samples = 0
        }
        return response(session, "all")
    }

    fun discard(id: String) {
        // An unknown id is ignored, so discarding twice does nothing.
        val session = sessions.remove(id) ?: return
        end(session, "Discarded.")
        Files.deleteIfExists(dir.resolve("$id.samples"))
    }

    private fun end(session: Session, reason: String) {
        session.job?.cancel()
        session.process?.destroy()
        // The first reason wins. If the sampler already saw the process die, Detached does not
        // overwrite that.
        if (session.state != "ended") session.reason = reason
        session.state = "ended"
    }

    private fun sessionOf(id: String) = sessions[id] ?: throw TracerException(404, "There is no tracing session $id.")

    /**
     * A missing interval means 200 ms, and the value is clamped to 10..60000, so asking for 5
     * gives 10.
     */
    private fun interval(ms: Long?) = (ms ?: 200L).coerceIn(10L, 60_000L)

    private suspend fun sampleJvm(session: Session, handle: ProcessHandle, everyMs: Long) {
        session.state = "sampling"
        // The loop ends when the process exits or the scope is cancelled. cancel() also breaks it
        // during delay.
        while (scope.isActive && handle.isAlive) {
            val dump = runCatching {
                // runInterruptible lets cancelling the job interrupt a blocked read of jcmd's
                // output.
                runInterruptible {
                    val process = ProcessBuilder(jcmd.toString(), "${handle.pid()}", "Thread.print").redirectErrorStream(true).start()
                    val text = process.inputStream.bufferedReader().readText()
                    process.waitFor(10, TimeUnit.SECONDS)
                    // A nonzero exit turns jcmd's last non-blank line into the error, and
                    // onFailure below stores it in note.
                    text.takeIf { process.exitValue() == 0 } ?: throw TracerException(502, text.lines().lastOrNull { it.isNotBlank() } ?: "jcmd failed")
                }
            }
            dump.onSuccess { text ->
                session.note = null
                synchronized(session) {
                    // Each stack is counted once per dump, so two threads in the same stack add 2.
                    threads(text, session.exact).forEach { session.stacks.merge(it, 1, Int::plus) }
                    session.samples++
                }
            }.onFailure { session.note = "Could not sample: ${it.message}" }
            delay(everyMs)
        }
        // Reached when the process has exited; a session already ended by end() keeps its reason.
        if (session.state != "ended") {
            session.reason = "The process ended."
            session.state = "ended"
        }
    }

    // A Thread.print dump: each thread's header, its state, then `at` lines, innermost first.
    private fun threads(dump: String, exact: Boolean): List<List<Frame>> = dump.split("\n\n").mapNotNull { block ->
        val lines = block.lines()
        // The JVM's own threads (and the one answering jcmd) are not the program's work.
        if (!lines.first().startsWith("\"") || lines.first().substringAfter('"').substringBefore('"') in JVM_THREADS) return@mapNotNull null
        // The state line reads, for example, "java.lang.Thread.State: RUNNABLE", which gives
        // RUNNABLE.
        val state = lines.firstOrNull { it.trim().startsWith("java.lang.Thread.State:") }?.substringAfter(':')?.trim()
        // Without exact, blocked and waiting threads are dropped, so the profile shows only
        // threads doing work.
        if (!exact && state?.startsWith("RUNNABLE") != true) return@mapNotNull null
        lines.map { it.trim() }.filter { it.startsWith("at ") }.map { at ->
            val call = at.removePrefix("at ")
            // "at a.B.c(B.java:12)" gives the name a.B.c and the file B.java. A frame with no text
            // in its parentheses gets a null file.
            Frame(call.substringBefore('('), call.substringAfter('(', "").substringBefore(':').substringBefore(')').ifBlank { null })
        }.takeIf { it.isNotEmpty() }
    }

    // The adapter appends to its file; what was added since the last read is counted now.
    private fun readPython(session: Session) {
        val file = dir.resolve("${session.id}.samples")
        // No file yet means the program has not started writing, and the session stays waiting.
        if (!Files.isRegularFile(file)) return
        val bytes = Files.readAllBytes(file)
        // Only bytes up to the last newline are taken, so a line still being written waits for a
        // later read. With a 120-byte file whose last newline is at 99 and read at 40, bytes
        // 40..99 are parsed and read becomes 100.
        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
        if (end <= session.read) return
        String(bytes, session.read.toInt(), end - session.read.toInt()).lines().forEach { line ->
            when {
                // The adapter reports its process id in the file; a pid that cannot be parsed
                // becomes null.
                line.startsWith("pid ") -> session.pid = line.removePrefix("pid ").toLongOrNull()
                line.startsWith("sample ") -> {
                    // One sample line holds every thread's stack. Stacks are split on one control
                    // character, and frames on another into name and file, which are
                    // tab-separated.
                    line.removePrefix("sample ").split('\u001e').filter { it.isNotBlank() }.forEach { stack ->
                        val frames = stack.split('\u001f').map { Frame(it.substringBefore('\t'), it.substringAfter('\t', "").ifBlank { null }) }
                        session.stacks.merge(frames, 1, Int::plus)
                    }
                    // A sample line counts as one sample however many stacks it holds.
                    session.samples++
                }
            }
        }
        session.read = end.toLong()
        // The first lines read move the session from waiting to sampling.
        if (session.state == "waiting") session.state = "sampling"
    }

    /**
     * The whole summary is built under the session lock, so the stacks do not change while it is
     * summed.
     */
    private fun response(session: Session, scope: String): TraceSessionResponse = synchronized(session) {
        if (session.adapter == PYTHON) {
            readPython(session)
            val pid = session.pid
            // A python program is seen to have ended only when someone asks, because no coroutine
            // watches it.
            if (session.state == "sampling" && pid != null && ProcessHandle.of(pid).map { it.isAlive }.orElse(false) != true) {
                session.state = "ended"
                session.reason = "The process ended."
            }
        }
        val self = HashMap<Frame, Int>()
        val total = HashMap<Frame, Int>()
        session.stacks.forEach { (stack, count) ->
            val kept = if (scope == "project") stack.filter { !runtime(it) } else stack
            // self credits only the innermost frame.
            kept.firstOrNull()?.let { self.merge(it, count, Int::plus) }
            // total credits each function once per stack through toSet, so the recursive stack
            // [a,b,a] seen 3 times gives a total of 3 for a, not 6.
            kept.toSet().forEach { total.merge(it, count, Int::plus) }
        }
        val functions = total.keys.map { TraceFunction(it.name, it.file, self[it] ?: 0, total.getValue(it)) }
            .sortedWith(compareByDescending<TraceFunction> { it.self }.thenByDescending { it.total }).take(MAX_FUNCTIONS)
        // A sampling error shows first; otherwise the note is given only while no sample has been
        // counted.
        val note = session.note ?: "No samples yet.".takeIf { session.samples == 0 }
        TraceSessionResponse(session.id, session.adapter, session.pid, session.state, session.samples, functions, note, session.reason, session.launch)
    }

    private fun runtime(frame: Frame): Boolean =
        RUNTIME.any { frame.name.startsWith(it) } || frame.file?.let { "/lib/python" in it || it.startsWith("<") } == true

    private companion object {
        const val PYTHON = "python-sampler"
        const val MAX_FUNCTIONS = 50
        val JVM_THREADS = setOf("Reference Handler", "Finalizer", "Signal Dispatcher", "Attach Listener", "Common-Cleaner", "Notification Thread", "DestroyJavaVM")
        val RUNTIME = listOf("java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "kotlinx.")
    }
}
