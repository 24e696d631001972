package com.altatix.cli.controller.connect

import com.altatix.datasource.agent.SqlAgentEvent
import com.altatix.http.Sse

/** Sends each [SqlAgentEvent] to [sse] as an event named by its type. */
internal fun sseEventHandler(sse: Sse): suspend (SqlAgentEvent) -> Unit = { event -> sse.send(event.type, event) }
