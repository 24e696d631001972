/*
 * Runs the assistant: provider settings and keys, conversation files, background chat turns, usage
 * records and a memory list, all stored through JsonFiles under dir. settings and keys are held in
 * memory behind lock, and every change is written back. models builds a fresh AiModels from them
 * on each read. ask saves the user's message, launches the model call on an IO scope and returns a
 * turn id at once. The turn's events go into a TurnLog that follow replays and streams, and every
 * model call goes through run, which records usage.
 */
package com.altatix.assistant

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.agent.AgentAnswer
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.TurnLog
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.AgentUsage
import com.altatix.client.response.AiAgentResponse
import com.altatix.client.response.AiStatusResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ConversationMessage
import com.altatix.client.response.ConversationResponse
import com.altatix.client.response.ConversationSummary
import com.altatix.client.response.MemoryEntry
import com.altatix.client.response.ToolInfo
import com.altatix.client.response.UsageResponse
import com.altatix.client.response.UsageTurn
import com.altatix.document.DocumentManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * The assistant: its provider settings and keys, conversations, chat turns that run in the
 * background and can be followed from any event on, usage, and memory. All of it is kept as JSON
 * files under [dir].
 */
class AiManager(
    dir: Path,
    private val documents: DocumentManager,
    /** Tools the assistant gets beyond its own, asked again for each turn. */
    private val tools: () -> List<AgentTool> = { emptyList() },
) {
    private val files = JsonFiles(dir)
    // Guards settings and keys, the check-then-insert of turns, and the read-then-rewrite of the
    // memory and usage files.
    private val lock = Any()
    // With SupervisorJob, one failing turn does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds running turns and recently ended ones, so they can still be followed. ask trims this
    // map.
    private val turns = ConcurrentHashMap<String, Turn>()

    // Both are read once, at construction; each lambda supplies the starting value when the file
    // yields none.
    private var settings: AiSettings = files.read(SETTINGS, object : TypeReference<AiSettings>() {}) { AiSettings() }
    private var keys: Map<String, String> = files.read(KEYS, object : TypeReference<Map<String, String>>() {}) { emptyMap() }

    /** The model handle of the settings in force. */
    val models: AiModels get() = synchronized(lock) { AiModels(settings, keys[settings.provider]) }

    fun status(): AiStatusResponse = synchronized(lock) {
        // Ready needs a model name. The local provider also needs an endpoint, and a keyed
        // provider needs a saved key. Any other provider is never ready.
        val ready = settings.model.isNotBlank() && when (settings.provider) {
            AiSettings.LOCAL -> !settings.endpoint.isNullOrBlank()
            in AiSettings.KEYED -> settings.provider in keys
            else -> false
        }
        AiStatusResponse(settings.provider, settings.model, settings.thinking, settings.endpoint, ready, keys.keys.sorted(), AiSettings.PROVIDERS.toList())
    }

    fun saveKey(apiKey: String, model: String?, provider: String): AiStatusResponse {
        // Saving a key also switches to its provider. The model is kept unless a non-blank one is
        // given.
        if (provider !in AiSettings.KEYED) throw AiFailure("AI_PROVIDER_UNKNOWN", "$provider takes no API key.")
        if (apiKey.isBlank()) throw AiFailure("AI_KEY_MISSING", "The API key is empty.")
        synchronized(lock) {
            keys = keys + (provider to apiKey.trim())
            files.write(KEYS, keys, secret = true)
            // Another provider's endpoint is no base URL for this one.
            val endpoint = settings.endpoint.takeIf { provider == settings.provider }
            settings = settings.copy(provider = provider, model = model?.takeIf { it.isNotBlank() } ?: settings.model, endpoint = endpoint)
            files.write(SETTINGS, settings)
        }
        return status()
    }

    /** Forgets the key of the provider in use. */
    fun removeKey(): AiStatusResponse {
        synchronized(lock) {
            // Only the key goes, so a keyed provider stays selected but status reports it not
            // ready.
            keys = keys - settings.provider
            files.write(KEYS, keys, secret = true)
        }
        return status()
    }

    fun savePreferences(model: String?, thinking: String?, provider: String?, endpoint: String?): AiStatusResponse {
        if (provider != null && provider !in AiSettings.PROVIDERS) throw AiFailure("AI_PROVIDER_UNKNOWN", "There is no AI provider named $provider.")
        val address = endpoint?.trim()?.takeIf { it.isNotEmpty() }
        if (address != null && !Regex("https?://[^/\\s]+(/\\S*)?").matches(address)) {
            throw AiFailure("AI_ENDPOINT_INVALID", "The endpoint must be an http(s) address: $endpoint")
        }
        synchronized(lock) {
            settings = settings.copy(
                model = model ?: settings.model,
                thinking = thinking ?: settings.thinking,
                provider = provider ?: settings.provider,
                endpoint = if (endpoint == null) settings.endpoint else address,
            )
            files.write(SETTINGS, settings)
        }
        return status()
    }

    /** The models of [provider], the one in use when blank. */
    fun models(provider: String): List<String> {
        val current = synchronized(lock) { settings }
        // A blank provider means the current one. The saved endpoint is passed whichever provider
        // is named.
        return AiModels.names(provider.ifBlank { current.provider }, current.endpoint)
    }

    /** The models at a local endpoint, the saved one when null. */
    fun localModels(endpoint: String?): List<String> =
        AiModels.local(endpoint ?: synchronized(lock) { settings.endpoint } ?: throw AiFailure("AI_OFF", "Set the local model endpoint first."))

    // Conversations that fail to load are skipped; the newest update comes first.
    fun conversations(): List<ConversationSummary> = files.list(CONVERSATIONS)
        .mapNotNull { conversation(it.removeSuffix(".json")) }
        .map { ConversationSummary(it.id, it.title, it.updatedAt, it.messages.size) }
        .sortedByDescending { it.updatedAt }

    fun conversation(id: String): ConversationResponse? {
        // Ids are made here; anything else could name a file outside the folder.
        if (!ID.matches(id)) return null
        return files.read("$CONVERSATIONS/$id.json", object : TypeReference<ConversationResponse?>() {}) { null }
    }

    fun deleteConversation(id: String) {
        if (ID.matches(id)) files.delete("$CONVERSATIONS/$id.json")
    }

    /** Starts a turn in the background and returns its id; its events are read with [follow]. */
    suspend fun ask(request: ChatRequest): String {
        if (request.message.isBlank() && request.files.isEmpty()) throw AiFailure("AI_EMPTY_MESSAGE", "Ask something first.")
        val models = models
        models.chat(request.model, request.thinking) // refuses now, before a stream opens, when no model is set up
        val now = System.currentTimeMillis()
        // A given id that no longer loads is refused rather than started afresh.
        val earlier = request.conversationId?.let {
            conversation(it) ?: throw AiFailure("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
        }
        val conversationId = earlier?.id ?: UUID.randomUUID().toString()
        val contents = documents.contents(request.files, cliProvider = false)
        val turn = Turn(UUID.randomUUID().toString(), conversationId)
        synchronized(lock) {
            // The check and the insert share the lock, so two asks on one conversation cannot both
            // start. A turn counts as running until finish closes its log.
            if (turns.values.any { it.conversationId == conversationId && !it.finished }) {
                throw AiFailure("AI_TURN_IN_PROGRESS", "This conversation is still answering; stop it or wait.")
            }
            turns[turn.id] = turn
            // Ended turns stay followable for a while; the oldest go once there are many.
            turns.values.filter { it.finished }.sortedByDescending { it.startedAt }.drop(KEPT_TURNS).forEach { turns.remove(it.id) }
        }
        val asked = ConversationMessage("user", request.message, now, request.files.map { it.name })
        // A new conversation is titled by the first line of the message, cut to 80 characters.
        val conversation = (earlier ?: ConversationResponse(conversationId, request.message.lineSequence().first().take(80), now, now, emptyList()))
            .let { it.copy(updatedAt = now, messages = it.messages + asked) }
        // Saved before the model runs, so the question stays on disk even if the turn fails or is
        // stopped.
        save(conversation)
        turn.emit(ChatEvent("start", turnId = turn.id, conversationId = conversationId))
        // History is rebuilt from saved text only: earlier attachments are not re-sent, and any
        // role but user becomes an AI message. The current files' contents ride with this message.
        val messages = listOf<ChatMessage>(SystemMessage.from(instructions())) +
            earlier?.messages.orEmpty().map { if (it.role == "user") UserMessage.from(it.text) else AiMessage.from(it.text) } +
            UserMessage.from(listOf(TextContent.from(request.message)) + contents)
        // The coroutine runs after ask has returned the id. Whatever the outcome, finish runs
        // last; it emits done and closes the log.
        turn.job = scope.launch {
            try {
                // run records the usage of this call. Each tool the agent uses is emitted as a
                // tool event as it happens.
                val answer = run(ASSISTANT, models, request.model) {
                    models.run(messages, agentTools(), request.model, request.thinking) { used ->
                        turn.emit(ChatEvent("tool", tool = used.tool, arguments = used.arguments, result = used.result))
                    }
                }
                val at = System.currentTimeMillis()
                save(conversation.copy(updatedAt = at, messages = conversation.messages + ConversationMessage("assistant", answer.text, at)))
                turn.emit(ChatEvent("answer", text = answer.text))
            } catch (e: CancellationException) {
                turn.emit(ChatEvent("stopped"))
            } catch (e: AiFailure) {
                turn.emit(ChatEvent("error", code = e.code, text = e.message))
            } finally {
                turn.finish()
            }
        }
        return turn.id
    }

    fun canFollow(turnId: String): Boolean = turns.containsKey(turnId)

    /** The turn's events after [after] (all when null), numbered from 1, live until the turn ends. */
    fun follow(turnId: String, after: Int?): Flow<Pair<Int, ChatEvent>> = flow {
        // The turn is looked up when the flow is collected, not when follow is called.
        val turn = turns[turnId] ?: throw AiFailure("AI_TURN_NOT_FOUND", "That answer is no longer available to follow.")
        // Events are numbered from 1, so after 3 resumes at the fourth event.
        emitAll(turn.log.follow(after))
    }

    fun stop(turnId: String) {
        val turn = turns[turnId] ?: throw AiFailure("AI_TURN_NOT_FOUND", "That answer is no longer running.")
        // Cancelling a turn that has ended does nothing, as its job has already completed.
        turn.job?.cancel()
    }

    /** Questions the user might ask next in a conversation. */
    suspend fun followUps(conversationId: String): List<String> {
        val conversation = conversation(conversationId)
            ?: throw AiFailure("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
        // Only the last six messages are sent.
        val transcript = conversation.messages.takeLast(6).joinToString("\n\n") { "${it.role}: ${it.text}" }
        // lines keeps at most five non-blank items.
        return lines(run(FOLLOW_UPS, models) { models.ask(FOLLOW_UP_INSTRUCTIONS, transcript) })
    }

    /** Questions a reviewer should ask of a change. */
    suspend fun reviewQuestions(request: ReviewContextRequest): List<String> {
        // The diff is cut to its first 60,000 characters.
        val change = listOf(
            "Title: ${request.title}",
            "Description: ${request.description}",
            "Files: ${request.files.joinToString()}",
            "Diff:\n${request.diff.take(60_000)}",
        ).joinToString("\n")
        return lines(run(REVIEW, models) { models.ask(REVIEW_INSTRUCTIONS, change) })
    }

    fun usage(days: Int): UsageResponse {
        val turns = usageSince(days)
        val agents = turns.groupBy { it.agent }.map { (agent, of) ->
            AgentUsage(agent, of.size, of.count { !it.ok }, of.sumOf { it.inputTokens }, of.sumOf { it.outputTokens })
        }
        return UsageResponse(days, turns.size, turns.count { !it.ok }, turns.sumOf { it.inputTokens }, turns.sumOf { it.outputTokens }, agents)
    }

    fun usageFailures(agent: String, days: Int): List<UsageTurn> =
        usageSince(days).filter { !it.ok && (agent.isBlank() || it.agent == agent) }.sortedByDescending { it.at }

    fun usageTurns(agent: String, days: Int, costliestFirst: Boolean): List<UsageTurn> {
        val turns = usageSince(days).filter { agent.isBlank() || it.agent == agent }
        // Either order is descending: by tokens, or by time.
        return if (costliestFirst) turns.sortedByDescending { it.tokens } else turns.sortedByDescending { it.at }
    }

    /** The assistant's agent, or one of the helpers that also use the model. */
    fun agent(agent: String?): AiAgentResponse = when (agent ?: ASSISTANT) {
        // A null name means the assistant. Only it has tools and memory; the helpers show just
        // their instructions.
        ASSISTANT -> AiAgentResponse(ASSISTANT, instructions(), agentTools().map { ToolInfo(it.name, it.title, it.description) }, memory())
        FOLLOW_UPS -> AiAgentResponse(FOLLOW_UPS, FOLLOW_UP_INSTRUCTIONS, emptyList(), emptyList())
        REVIEW -> AiAgentResponse(REVIEW, REVIEW_INSTRUCTIONS, emptyList(), emptyList())
        else -> throw AiFailure("AI_AGENT_NOT_FOUND", "There is no agent named $agent.")
    }

    fun remember(text: String): MemoryEntry {
        if (text.isBlank()) throw AiFailure("AI_MEMORY_EMPTY", "There is nothing to remember.")
        val entry = MemoryEntry(UUID.randomUUID().toString(), text.trim(), System.currentTimeMillis())
        // The read and the rewrite share the lock, so two remembers cannot drop each other's
        // entry.
        synchronized(lock) { files.write(MEMORY, memory() + entry) }
        return entry
    }

    fun forget(id: String) {
        // Forgetting an unknown id rewrites the list unchanged.
        synchronized(lock) { files.write(MEMORY, memory().filter { it.id != id }) }
    }

    private fun memory(): List<MemoryEntry> = files.read(MEMORY, object : TypeReference<List<MemoryEntry>>() {}) { emptyList() }

    private fun instructions(): String {
        // Memory is read anew for each turn, so what the remember tool saves shows up in the next
        // turn's instructions.
        val remembered = memory().joinToString("\n") { "- ${it.text}" }
        return ASSISTANT_INSTRUCTIONS + if (remembered.isEmpty()) "" else "\n\nWhat the user asked you to remember:\n$remembered"
    }

    // The assistant's own tool, listed before those it is given: what the user asks it to keep goes to its memory.
    private fun agentTools(): List<AgentTool> = listOf(AgentTool(
        "remember",
        "Remember",
        "Saves a short fact the user wants remembered in later conversations.",
        JsonObjectSchema.builder().addStringProperty("text", "The fact to remember").required("text").build(),
    ) { arguments -> "Remembered: " + remember(arguments.path("text").asString()).text }) + tools()

    /** Runs one model call of [agent], recording its usage whether it answers or fails. */
    private suspend fun run(agent: String, models: AiModels, model: String? = null, call: suspend () -> AgentAnswer): AgentAnswer {
        // Provider and model come from the AiModels passed in, so the record names the settings
        // the call used. A non-blank per-request model wins over the saved one.
        val settings = models.settings
        val used = model?.takeIf { it.isNotBlank() } ?: settings.model
        // Each record rewrites the whole usage file under the lock.
        fun record(turn: UsageTurn) = synchronized(lock) { files.write(USAGE, usageSince(null) + turn) }
        val id = UUID.randomUUID().toString()
        try {
            return call().also {
                val tokens = it.usage
                // Missing token counts are stored as 0.
                record(UsageTurn(id, agent, settings.provider, used, System.currentTimeMillis(), tokens.inputTokenCount() ?: 0, tokens.outputTokenCount() ?: 0, true))
            }
        } catch (e: AiFailure) {
            record(UsageTurn(id, agent, settings.provider, used, System.currentTimeMillis(), 0, 0, false, e.code, e.message))
            throw e
        }
    }

    private fun usageSince(days: Int?): List<UsageTurn> {
        val all = files.read(USAGE, object : TypeReference<List<UsageTurn>>() {}) { emptyList() }
        if (days == null) return all
        // Int times Long is done in Long, e.g. 7 days reaches back 604,800,000 ms.
        val since = System.currentTimeMillis() - days * DAY_MILLIS
        return all.filter { it.at >= since }
    }

    private fun save(conversation: ConversationResponse) = files.write("$CONVERSATIONS/${conversation.id}.json", conversation)

    // A model's reply as a list: one item a line, bullets and numbers taken off.
    private fun lines(answer: AgentAnswer): List<String> = answer.text.lines()
        .map { it.trim().replace(Regex("^([-*•]|\\d+[.)])\\s*"), "") }
        .filter { it.isNotBlank() }
        .take(5)

    /** One chat turn: its events in order and whether it has ended. */
    private class Turn(val id: String, val conversationId: String) {
        // ask uses this to trim ended turns, earliest start first.
        val startedAt = System.currentTimeMillis()
        val log = TurnLog<ChatEvent>()
        val finished get() = log.finished
        // Set by ask after launch; stop cancels it.
        var job: Job? = null

        fun emit(event: ChatEvent) = log.emit(event)

        // done is emitted before the log closes, so it is the last event followers get.
        fun finish() {
            emit(ChatEvent("done", turnId = id, conversationId = conversationId))
            log.finish()
        }
    }

    private companion object {
        const val SETTINGS = "settings.json"
        const val KEYS = "keys.json"
        const val MEMORY = "memory.json"
        const val USAGE = "usage.json"
        const val CONVERSATIONS = "conversations"
        const val ASSISTANT = "assistant"
        const val FOLLOW_UPS = "follow-ups"
        const val REVIEW = "review"
        const val DAY_MILLIS = 86_400_000L
        /**
         * How many ended turns stay followable.
         */
        const val KEPT_TURNS = 100
        /**
         * Matches the 36-character form of UUID.randomUUID strings.
         */
        val ID = Regex("[0-9a-f-]{36}")
        const val ASSISTANT_INSTRUCTIONS =
            "You are the assistant of WTFCode, a tool for reading, running, testing and reviewing a code folder. " +
                "Answer briefly and concretely; use your tools when they help."
        const val FOLLOW_UP_INSTRUCTIONS =
            "Suggest up to three short questions the user could ask next about this conversation, one a line, nothing else."
        const val REVIEW_INSTRUCTIONS =
            "You review a code change. List up to five questions a careful reviewer should ask its author, one a line, nothing else."
    }
}
