/*
 * Runs a Python script in a fresh temporary folder under a generated tracer, then turns the JSON
 * trace the tracer leaves behind into step records for the trace route. make writes the script and
 * the tracer side by side and launches the interpreter through runProgram, passing the step limit
 * as an argument. It then reads trace.json if it exists, so a failed script still yields the steps
 * recorded before it stopped. The error comes from the process result, not from the trace.
 * TraceRun.of folds that single optional error into the list the route answers with.
 */
package com.altatix.datatrace

import com.altatix.client.Json
import com.altatix.codegym.runProgram
import java.nio.file.Files
import tools.jackson.databind.JsonNode

/** The body of POST /api/trace/run: a Python script and what it reads on standard input. */
data class TraceRunRequest(val script: String? = null, val input: String? = null)

/** One recorded step: the line about to run (or the function returning), with its local values. */
data class TraceStep(val line: Int, val event: String, val function: String, val locals: Map<String, String>)

/** What a traced run gave: its steps, what it printed, the error that ended it, if any. */
class TraceResult(val steps: List<TraceStep>, val output: String, val error: String?, val truncated: Boolean)

/** The answer of the trace route. */
data class TraceRun(
    val steps: List<TraceStep> = emptyList(),
    val output: String = "",
    val errors: List<String> = emptyList(),
    val truncated: Boolean = false,
) {
    companion object {
        /**
         * listOfNotNull turns a null error into an empty list, so a run that ends cleanly answers
         * with errors = [].
         */
        fun of(result: TraceResult) = TraceRun(result.steps, result.output, listOfNotNull(result.error), result.truncated)
    }
}

/** Runs a Python script under sys.settrace and records each line it runs, with the values of its locals. */
class TraceMaker(private val python: String = "python3", private val maxSteps: Int = 2000, private val timeoutMillis: Long = 10_000) {
    suspend fun make(script: String, input: String?): TraceResult {
        val dir = Files.createTempDirectory("wtfcode-trace")
        try {
            Files.writeString(dir.resolve("script.py"), script)
            Files.writeString(dir.resolve("tracer.py"), TRACER)
            // The tracer reads its arguments by position as sys.argv[1..3] (script, output file,
            // step limit), so this order must match TRACER. A null input becomes empty standard
            // input.
            val ran = runProgram(listOf(python, "tracer.py", "script.py", "trace.json", "$maxSteps"), dir, input.orEmpty(), timeoutMillis)
            val trace = dir.resolve("trace.json")
            // trace.json is missing when the tracer never reached its finally block; the run then
            // has no steps and is not marked truncated.
            val recorded: JsonNode? = if (Files.exists(trace)) Json.mapper.readTree(trace.toFile()) else null
            // Each recorded local is already a repr string made by the tracer, so asString reads
            // it as is.
            val steps = (recorded?.get("steps")?.values()?.toList() ?: emptyList()).map { step ->
                TraceStep(step["line"].asInt(), step["event"].asString(), step["function"].asString(),
                    step["locals"].properties().associate { it.key to it.value.asString() })
            }
            // The script's own traceback ends with its message; a timeout has none.
            val error = when {
                // Integer division gives whole seconds: 10_000 ms reads "10 s" and 1_500 ms reads
                // "1 s".
                ran.timedOut -> "The script ran longer than ${timeoutMillis / 1000} s."
                // After trim, the last line of a traceback such as "Traceback...\n  File
                // ...\nValueError: bad\n" is "ValueError: bad". When stderr is empty, the exit
                // code is reported instead.
                ran.exit != 0 -> ran.err.trim().lines().lastOrNull()?.takeIf { it.isNotBlank() } ?: "The script ended with exit code ${ran.exit}."
                else -> null
            }
            // Without a trace file, truncated falls back to false.
            return TraceResult(steps, ran.out, error, recorded?.get("truncated")?.asBoolean() ?: false)
        } finally {
            // This sits in finally, so the folder is removed even when runProgram or the JSON
            // parsing throws.
            dir.toFile().deleteRecursively()
        }
    }

    /**
     * The tracer keeps frames whose co_filename equals the path passed to compile, and returns
     * None for all other frames so their lines are never traced. Once limit steps are stored, it
     * marks the trace truncated and switches tracing off. Each repr longer than 120 characters is
     * cut to 117 characters plus "...". Locals whose names start with "__" are left out.
     */
    private companion object {
        // Records only the script's own frames; the trace is written even when the script fails.
        val TRACER = """
            import json, sys
            script, out, limit = sys.argv[1], sys.argv[2], int(sys.argv[3])
            steps, state = [], {"truncated": False}
            def shown(value):
                text = repr(value)
                return text if len(text) <= 120 else text[:117] + "..."
            def tracer(frame, event, arg):
                if frame.f_code.co_filename != script:
                    return None
                if event in ("line", "return", "exception"):
                    if len(steps) >= limit:
                        state["truncated"] = True
                        sys.settrace(None)
                        return None
                    local = {k: shown(v) for k, v in frame.f_locals.items() if not k.startswith("__")}
                    steps.append({"line": frame.f_lineno, "event": event, "function": frame.f_code.co_name, "locals": local})
                return tracer
            code = compile(open(script).read(), script, "exec")
            try:
                sys.settrace(tracer)
                exec(code, {"__name__": "__main__", "__file__": script})
            finally:
                sys.settrace(None)
                with open(out, "w") as f:
                    json.dump({"steps": steps, "truncated": state["truncated"]}, f)
        """.trimIndent()
    }
}
