/*
 * Streams the manager's revisions for the "root" value over a websocket, sending each revision as
 * a JSON text message of type capture.
 */
package com.altatix.cli.controller.run

import com.altatix.http.query
import com.altatix.websocket.Message
import com.altatix.websocket.Socket
import com.altatix.websocket.forward
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

internal suspend fun ObservabilityController.handleRevisionSocket(socket: Socket) {
    forward(
        socket,
        manager.revisions(query(socket.call, "root")).map {
            // The onEach step waits 250 ms before each message goes on, which paces the stream;
            // join keeps the handler suspended until forwarding ends.
            Message.Text("""{"type":"capture","revision":"$it"}""".toByteArray())
        }.onEach { delay(250) },
    ).join()
}
