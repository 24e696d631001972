/*
 * Exposes two POST routes that stream profiling progress as server-sent events. Each route builds
 * a Work descriptor and two callbacks and hands them to profile. The acquire callback obtains a
 * tracer session, and the start callback turns that session into a run id. profile gets the
 * session first, then starts the run, then polls the session and run stats about once a second. It
 * discards the session in a finally block, and reports tracer or runner failures as an "error"
 * event.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.TraceSessionResponse
import com.altatix.http.Sse
import com.altatix.http.sse
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.notification.during
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import com.altatix.tracer.ExecutionTracer
import com.altatix.tracer.TracerException
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RunProfileController(
    private val runner: Runner,
    private val tracer: ExecutionTracer,
    private val notifier: Notifier,
) {

    fun register(routes: Route) {
        // Attach to one of the run's own processes.
        routes.post("/api/runner/runs/{id}/profile/{pid}") {
            val run = runner.run(call.parameters["id"].orEmpty())
            // This one stats reading is the only one used for the availability check below.
            val stats = runner.stats(run.id).value
            val pid = call.parameters["pid"]?.toLongOrNull()
            val started = call.request.queryParameters["startedAt"]?.toLongOrNull()
            val target = stats.processes
                .firstOrNull {
                    // A process matches only when pid and startedAt both parse and equal the
                    // listed values, so a reused pid with a different start time is not attached
                    // to.
                    pid != null && it.pid == pid && started != null && it.startedAt == started
                }
            // If the process has gone or the run has ended, refuse rather than guess.
            if (stats.ended || target == null || started == null) {
                // This is thrown before sse is entered, so profile's catch blocks never see it.
                throw RunnerException(409, "That process is no longer available for this run.")
            }
            sse(call) { stream ->
                profile(
                    stream = stream,
                    work = Work("runner-profile", "Profile ${target.command}", run.root, Link.run(run.id)),
                    acquire = { tracer.attach(target.pid, started) },
                    start = { run.id },
                )
            }
        }

        // The sampler session is launched first; its launch environment is
        // then handed to the profiled run of the configuration.
        routes.post("/api/runner/configurations/{id}/python-profile") {
            val id = call.parameters["id"].orEmpty()
            sse(call) { stream ->
                profile(
                    stream = stream,
                    work = Work("runner-profile", "Python profile"),
                    acquire = { tracer.launch("python-sampler") },
                    start = { session ->
                        // The sampler's launch environment is passed to the profiled run.
                        val env = session.launch?.env
                            ?: throw TracerException(502, "The Python sampler could not prepare its environment.")
                        runner.startProfiled(id, env).id
                    },
                )
            }
        }
    }

    /** One profile: start the run, poll until it ends, tear down. */
    private suspend fun profile(
        stream: Sse,
        work: Work,
        acquire: suspend () -> TraceSessionResponse,
        start: suspend (TraceSessionResponse) -> String,
    ) {
        try {
            notifier.during(work) {
                // NonCancellable keeps a cancellation during acquire from dropping a session that
                // the finally below would then never discard.
                val session = withContext(NonCancellable) { acquire() }
                try {
                    val runId = start(session)
                    // stats is read through value on each pass, so the loop sees the run ending.
                    val stats = runner.stats(runId)
                    while (true) {
                        val snapshot = tracer.session(session.id, "all")
                        stream.send("profile", mapOf(
                            "runId" to runId,
                            "samples" to snapshot.samples,
                            "note" to snapshot.note,
                            "functions" to snapshot.functions.take(8),
                            "reason" to snapshot.reason,
                        ))
                        // The snapshot is sent before this check, so the final state reaches the
                        // client before the loop stops.
                        if (snapshot.state == "ended" || stats.value.ended) break
                        delay(1_000)
                    }
                } finally {
                    // This still runs when the client disconnects and the coroutine is cancelled,
                    // so the session is not left behind.
                    withContext(NonCancellable) { tracer.discard(session.id) }
                }
            }
        } catch (e: TracerException) {
            // The 502 thrown from start lands here, after the finally has discarded the session.
            stream.send("error", mapOf("error" to e.message))
        } catch (e: RunnerException) {
            stream.send("error", mapOf("error" to e.message))
        }
    }
}
