/*
 * Wire types of the agent tab: AgentEvent is the stream one turn emits, and the response classes
 * describe sessions, their kept turns, providers, handoff, revert and recorded replays. Each
 * AgentEvent subclass fixes its type string in its constructor, and Jackson writes that type
 * beside the subclass's own fields, so a reader switches on type. Only Error returns itself from
 * error, letting code find an error event without checking the subclass.
 */
package com.altatix.client.response

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude

/** One event of an agent turn, sent as an SSE event named by [type]. */
@JsonInclude(JsonInclude.Include.NON_NULL)
sealed class AgentEvent(val type: String) {
    /** The failure this event tells of, if it is one. */
    @get:JsonIgnore
    open val error: Error? get() = null

    /**
     * Opens a turn, tying it to its session and provider.
     */
    data class Start(val sessionId: String, val turnId: String, val provider: String) : AgentEvent("start")
    data class Text(val text: String) : AgentEvent("text")
    /**
     * ToolResult carries the same id field, so a result can be matched to its call.
     */
    data class Tool(val id: String, val name: String, val input: String) : AgentEvent("tool")
    data class ToolResult(val id: String, val output: String, val failed: Boolean) : AgentEvent("tool_result")
    /**
     * Decided carries the same approvalId, so a decision can be matched to its request.
     */
    data class Approval(val approvalId: String, val tool: String, val input: String) : AgentEvent("approval")
    data class Decided(val approvalId: String, val allow: Boolean) : AgentEvent("decided")
    data class Steered(val text: String) : AgentEvent("steered")
    /**
     * cliSessionId may be null; under the base class's NON_NULL rule it is then left out of the
     * event.
     */
    data class Result(val text: String, val cliSessionId: String?) : AgentEvent("result")

    /** The turn failed; [agentId] is this event's own number, so a reader can tell the turn's failure from a helper's. */
    data class Failed(val agentId: Int, val reason: String) : AgentEvent("failed")

    /** An error; [agentId] is null when it is the turn's own. */
    data class Error(val agentId: Int?, val message: String) : AgentEvent("error") {
        /**
         * The getter is ignored by Jackson, so this override adds no field to the JSON; a Failed
         * event keeps the base null.
         */
        override val error: Error get() = this
    }

    data class Stopped(val reason: String) : AgentEvent("stopped")
    /**
     * Carries the paths the turn changed.
     */
    data class Done(val changed: List<String>) : AgentEvent("done")
}

/** An agent session of the agent tab; [state] is idle, running or waiting (for a decision). */
data class AgentResponse(
    val id: String,
    val provider: String,
    val title: String,
    val model: String?,
    val effort: String?,
    val mode: String?,
    val cliSessionId: String?,
    val state: String,
    val turns: Int,
    val origin: String,
    val updatedAt: Long,
    val handedOff: Boolean,
    val inTerminal: Boolean,
    val recordingId: String?,
)

/** A turn as kept: what was asked, what came back, and the files it changed. */
data class AgentTurnResponse(
    val id: String,
    val prompt: String,
    val answer: String,
    val tools: List<String>,
    val status: String,
    val at: Long,
    val changed: List<String> = emptyList(),
)

/**
 * A session with its kept turns.
 */
data class AgentSessionResponse(val session: AgentResponse, val turns: List<AgentTurnResponse>)

data class AgentProviderResponse(val provider: String, val command: String, val found: Boolean, val version: String?)

/**
 * The command, args and env a provider is launched with.
 */
data class AgentLaunchResponse(val provider: String, val command: String, val args: List<String>, val env: Map<String, String>)

/**
 * sessions and running are counts, given beside each provider's status.
 */
data class AgentHealthResponse(val providers: List<AgentProviderResponse>, val sessions: Int, val running: Int)

data class AgentMcpServerResponse(val provider: String, val name: String, val status: String)

/** The command that goes on with the session in a terminal. */
data class AgentHandoffResponse(val sessionId: String, val command: String, val cwd: String)

/**
 * The files taken back for turnId.
 */
data class AgentRevertResponse(val turnId: String, val files: List<String>)

/** A recorded agent session; [places] says where it was driven from: terminal and/or app. */
data class ReplayRecordingResponse(
    val id: String,
    val provider: String,
    val agentName: String,
    val title: String,
    val turns: Int,
    val steps: Int,
    val branch: String?,
    val cwd: String?,
    val model: String?,
    val places: List<String>,
    val updatedAt: Long,
    val starred: Boolean,
    val stopped: Boolean,
)

/**
 * A page of recordings; next is null where there is no further page to ask for.
 */
data class ReplayPage(val recordings: List<ReplayRecordingResponse>, val next: String?)

/**
 * A turn of a recording, by its prompt and the seq of its step.
 */
data class ReplayTurn(val prompt: String, val seq: Long)

data class ReplayRecordingDetail(val recording: ReplayRecordingResponse, val turns: List<ReplayTurn>)

/** What one step holds: said text, a tool call and its input, or a file's content. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReplayItem(val text: String? = null, val tool: String? = null, val input: String? = null, val path: String? = null)

/** One step of a recording; [kind] is prompt, text, tool, result or file; seq -1 ends a followed stream. */
data class ReplayStep(val seq: Long, val kind: String, val at: Long, val place: String, val item: ReplayItem)

/**
 * A file's content as it stood at step seq.
 */
data class ReplayFileResponse(val path: String, val seq: Long, val content: String)

data class ReplaySetupResponse(val alwaysConnect: Boolean, val source: String, val found: Boolean)
