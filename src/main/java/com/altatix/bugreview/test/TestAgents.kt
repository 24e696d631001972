/*
 * Starts a coding agent session that tests a change by hand, and keeps the session's progress per
 * base and head. Each pair has a MutableStateFlow, created on first use from that key's JSON file.
 * set puts every new value into the flow and also writes it to the file. start sends the prompt
 * through AgentManager, then launches a coroutine in the given scope that follows the turn's
 * events, appending their text to the log and recording how the run ended. stop asks the agent to
 * stop the session, and follow streams every non-null state.
 */
package com.altatix.bugreview.test

import com.altatix.agent.AgentManager
import com.altatix.assistant.JsonFiles
import com.altatix.bugreview.requirement.ReviewRequirementException
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ReviewTestResponse
import com.altatix.codereview.CodeReviewManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/** A coding agent that tests a change by hand, one per base and head, driven through the agent tab's sessions. */
class TestAgents(data: Path, private val agents: AgentManager, private val scope: CoroutineScope) {
    private val files = JsonFiles(data)
    private val states = ConcurrentHashMap<String, MutableStateFlow<ReviewTestResponse?>>()

    suspend fun start(request: ReviewTestRequest): ReviewTestResponse {
        if (request.base.isBlank() || request.head.isBlank()) throw ReviewRequirementException(400, "Name the base and the head.")
        val state = state(request.base, request.head)
        // Only a running state blocks a new start; a done, failed or stopped test is replaced by
        // the new run.
        if (state.value?.state == "running") throw ReviewRequirementException(409, "An agent is already testing this change.")
        val message = "Test the change from ${request.base} to ${request.head} in this repository by hand: run what it touches, " +
            "try the cases it affects and report each bug you find with its steps." + (request.focus?.let { "\nFocus on: $it" } ?: "")
        // The returned session id is what stop later passes to agents.stop, and the turn id is
        // what the follower below subscribes to.
        val (session, turn) = agents.send(AgentSendRequest(provider = request.provider, message = message), origin = "bug-review")
        val started = ReviewTestResponse(request.base, request.head, "running", session, turn, emptyList(), System.currentTimeMillis(), null)
        set(state, started)
        scope.launch {
            agents.follow(turn, null).collect { (_, event) ->
                val current = state.value ?: return@collect
                // Text, results, tool calls as name and input, failure reasons and errors become
                // log lines; other events add none, and blank lines are dropped after trimming.
                val line = when (event) {
                    is AgentEvent.Text -> event.text
                    is AgentEvent.Result -> event.text
                    is AgentEvent.Tool -> "${event.name} ${event.input}"
                    is AgentEvent.Failed -> event.reason
                    is AgentEvent.Error -> event.message
                    else -> null
                }
                // Once the state is no longer running, ended stays null, so later events still
                // append log lines but keep the first end state and its endedAt.
                val ended = when (event) {
                    is AgentEvent.Done -> "done"
                    is AgentEvent.Failed -> "failed"
                    is AgentEvent.Stopped -> "stopped"
                    else -> null
                }.takeIf { current.state == "running" } // Done follows Stopped or Failed: the first end holds.
                set(state, current.copy(log = current.log + listOfNotNull(line?.trim()?.ifEmpty { null }), state = ended ?: current.state,
                    endedAt = if (ended != null) System.currentTimeMillis() else current.endedAt))
            }
        }
        return started
    }

    fun stop(base: String, head: String): ReviewTestResponse? {
        val state = state(base, head)
        // Only a running test is stopped; the state changes only when the follower sees the
        // Stopped event, so the value returned here may still say running.
        state.value?.takeIf { it.state == "running" }?.sessionId?.let { agents.stop(it) }
        return state.value
    }

    fun current(base: String, head: String): ReviewTestResponse? = state(base, head).value

    /**
     * A pair never started emits nothing until a start; after that, the current value comes first
     * and then each change.
     */
    fun follow(base: String, head: String): Flow<ReviewTestResponse> = state(base, head).filterNotNull()

    private fun state(base: String, head: String) = states.getOrPut(CodeReviewManager.key(base, head)) {
        // The file is read only on a key's first use; after that the in-memory flow leads and the
        // file mirrors it.
        MutableStateFlow(files.read(CodeReviewManager.key(base, head) + ".json", TYPE) { null })
    }

    private fun set(state: MutableStateFlow<ReviewTestResponse?>, value: ReviewTestResponse) {
        state.value = value
        // Every event rewrites the whole file, log included.
        files.write(CodeReviewManager.key(value.base, value.head) + ".json", value)
    }

    private companion object {
        val TYPE = object : TypeReference<ReviewTestResponse?>() {}
    }
}
