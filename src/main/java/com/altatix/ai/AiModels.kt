/*
 * Builds a langchain4j chat model from the settings in force and runs conversations on it through
 * the agent loop, turning provider exceptions into AiFailure codes. chat() works out the model
 * name and thinking level, refuses CLI providers and empty settings, then builds an Ollama, OpenAI
 * or Anthropic client with a five-minute timeout and no retries. run() builds that client before
 * the loop and translates only what the loop throws, so a settings refusal reaches the caller as
 * is. The companion lists the model names per provider and holds the exception mapping that both
 * run() and local() use.
 */
package com.altatix.ai

import com.altatix.ai.agent.AgentAnswer
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolUse
import com.altatix.ai.agent.runAgent
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.exception.ModelNotFoundException
import dev.langchain4j.exception.RateLimitException
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.anthropic.AnthropicChatModelName
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.ollama.OllamaChatModel
import dev.langchain4j.model.ollama.OllamaModels
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiChatModelName
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The model handle: the settings in force and the key of their provider, making the langchain4j
 * client that the assistant and the other agents talk through.
 */
class AiModels(val settings: AiSettings, private val key: String?) {
    /** The chat model of the settings; [model] and [thinking] override theirs for one call. */
    fun chat(model: String? = null, thinking: String? = null): ChatModel {
        // A blank override falls back to the settings' model, so an empty string and null behave
        // the same.
        val name = model?.takeIf { it.isNotBlank() } ?: settings.model
        // The per-call value wins over the settings' one, and a blank or "off" result becomes
        // null, which sets no thinking option on any builder below; for example, thinking "off"
        // with settings "high" gives null.
        val think = (thinking ?: settings.thinking)?.takeIf { it.isNotBlank() && it != "off" }
        // CLI providers are refused before the blank check, so they get their own code even when a
        // model name is set.
        if (settings.provider in AiSettings.CLIS) {
            throw AiFailure("AI_PROVIDER_UNAVAILABLE", "${settings.provider} is a coding-agent CLI: it answers in the Agent tab, not here.")
        }
        // Only non-CLI providers reach this, and either a blank provider or a blank resolved model
        // name refuses the call.
        if (settings.provider.isBlank() || name.isBlank()) throw AiFailure("AI_OFF", "Choose an AI provider and model first.")
        // A blank endpoint counts as none: the local provider then refuses, and the cloud ones
        // keep their client's default base URL.
        val endpoint = settings.endpoint?.takeIf { it.isNotBlank() }
        // Only the cloud branches call key(), so a local model works with a null key; Ollama takes
        // only an on switch for thinking, so the level itself is dropped there.
        return when (settings.provider) {
            AiSettings.LOCAL -> OllamaChatModel.builder()
                .baseUrl(endpoint ?: throw AiFailure("AI_OFF", "Set the local model endpoint first."))
                .modelName(name).timeout(TIMEOUT).maxRetries(0)
                .apply { if (think != null) think(true) }
                .build()
            "openai" -> OpenAiChatModel.builder().apiKey(key()).modelName(name).timeout(TIMEOUT).maxRetries(0)
                .apply { endpoint?.let { baseUrl(it) } }
                .apply { if (think != null) reasoningEffort(think) }
                .build()
            "anthropic" -> AnthropicChatModel.builder().apiKey(key()).modelName(name).timeout(TIMEOUT).maxRetries(0)
                .maxTokens(MAX_TOKENS)
                .apply { endpoint?.let { baseUrl(it) } }
                .apply { if (think != null) thinkingType("enabled").thinkingBudgetTokens(MAX_TOKENS / 2) }
                .build()
            else -> throw AiFailure("AI_PROVIDER_UNKNOWN", "There is no AI provider named ${settings.provider}.")
        }
    }

    /** Runs [messages] with [tools] until the model answers in text; a provider's failure becomes its [AiFailure]. */
    suspend fun run(
        messages: List<ChatMessage>,
        tools: List<AgentTool> = emptyList(),
        model: String? = null,
        thinking: String? = null,
        used: (ToolUse) -> Unit = {},
    ): AgentAnswer {
        // Built before the try, so a refusal about the settings skips the cancellation check
        // below.
        val chat = chat(model, thinking)
        return try {
            runAgent(chat, messages, tools, used)
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so that stopping a coroutine is never reported as
            // a provider failure.
            throw e
        } catch (e: Exception) {
            // A stopped turn interrupts the client, which reports it as its own failure.
            currentCoroutineContext().ensureActive()
            // An AiFailure from the loop itself, such as too many rounds, passes through failure()
            // unchanged.
            throw failure(e)
        }
    }

    /** One question with its instructions, no tools. */
    suspend fun ask(instructions: String, question: String): AgentAnswer =
        run(listOf(SystemMessage.from(instructions), UserMessage.from(question)))

    /**
     * Only the cloud builders call this, so a missing key refuses only openai and anthropic.
     */
    private fun key(): String =
        key ?: throw AiFailure("AI_OFF", "Add an API key for ${settings.provider} first.")

    companion object {
        // Applies to each model call; with maxRetries(0) a slow provider fails after five minutes
        // instead of being tried again.
        private val TIMEOUT = Duration.ofMinutes(5)
        // Caps Anthropic replies, and its thinking budget is half of this, 4096 tokens.
        private const val MAX_TOKENS = 8192

        /** The models a provider offers: its client's list for a cloud, the endpoint's own for a local one. */
        fun names(provider: String, endpoint: String?): List<String> = when (provider) {
            "openai" -> OpenAiChatModelName.entries.map { it.toString() }
            "anthropic" -> AnthropicChatModelName.entries.map { it.toString() }
            // Only the local provider asks the network; an unknown name, a CLI included, gives an
            // empty list.
            AiSettings.LOCAL -> local(endpoint ?: throw AiFailure("AI_OFF", "Set the local model endpoint first."))
            else -> emptyList()
        }

        /** The models installed at a local endpoint. */
        fun local(endpoint: String): List<String> = try {
            // Ten seconds and no retries, so an unreachable endpoint fails quickly and failure()
            // reports it as AI_PROVIDER_UNAVAILABLE.
            OllamaModels.builder().baseUrl(endpoint).timeout(Duration.ofSeconds(10)).maxRetries(0).build()
                .availableModels().content().map { it.name }
        } catch (e: Exception) {
            throw failure(e)
        }

        /** A provider's exception as the failure the web UI is told. */
        fun failure(e: Throwable): AiFailure = when (e) {
            is AiFailure -> e
            is AuthenticationException -> AiFailure("AI_PROVIDER_AUTH", "The provider refused the key: ${e.message}")
            is RateLimitException -> AiFailure("AI_RATE_LIMITED", "The provider asks to slow down: ${e.message}")
            is ModelNotFoundException -> AiFailure("AI_MODEL_NOT_FOUND", "The provider has no such model: ${e.message}")
            else -> AiFailure("AI_PROVIDER_UNAVAILABLE", "The AI provider could not answer: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
