package com.altatix.cli.controller.run

import com.altatix.runner.RunnerException
import com.altatix.websocket.Socket
import com.altatix.websocket.forward
import io.ktor.http.Parameters
import io.ktor.websocket.CloseReason

/**
 * Stream one run's output over a socket.
 *
 * A run whose output stats cannot be read gets a "gone" message and a
 * normal close. Otherwise the socket opens with a start message naming
 * the end of the stored output, follows output from the requested
 * `after` offset, and closes normally once the forwarding finishes.
 */
suspend fun RunnerController.handleRunSocket(
    socket: Socket,
    id: (Parameters) -> String,
) {
    val run = id(socket.call.parameters)
    // A missing or non-numeric `after` falls back to 0, so output is followed from its start.
    val after = socket.call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
    val end =
        try {
            // Reading stats first yields the end for the start message and detects a gone run
            // before anything is followed.
            runner.outputStats(run).end
        } catch (exception: RunnerException) {
            socket.send(message("gone"))
            socket.close(CloseReason.Codes.NORMAL, "That run is gone.")
            return
        }
    socket.send(message("start", "end" to end))
    val job = socket.forward(OutputMessageFlow(runner.follow(run, after), this))
    // Wait for the forwarding to finish before sending the end message.
    job.join()
    socket.send(message("end"))
    socket.close(CloseReason.Codes.NORMAL, "The run ended.")
}
