package com.altatix.cli.controller.connect

import com.altatix.datasource.agent.SqlQuestion
import com.altatix.http.Sse

/** Stream the SQL agent's answer to [question] for [id] as SSE events. */
private suspend fun DataSourceController.streamAnswer(sse: Sse, id: String, question: SqlQuestion) {
    // Each event the agent emits goes out as an SSE event named by its type.
    agent.ask(id, question, sseEventHandler(sse))
}
