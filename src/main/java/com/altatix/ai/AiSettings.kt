/*
 * Holds the provider, model, thinking level and endpoint the assistant uses, plus the fixed
 * provider names that AiModels checks them against; empty provider or model means none is chosen
 * yet.
 */
package com.altatix.ai

/** Which model the assistant uses and where it is reached: a local provider needs an endpoint, a cloud one a key. */
data class AiSettings(
    val provider: String = "",
    val model: String = "",
    val thinking: String? = null,
    val endpoint: String? = null,
) {
    companion object {
        /** Providers that are coding-agent CLIs on this machine: they take text, not model API content. */
        val CLIS = setOf("claude-code", "codex", "gemini-cli")

        /** Model APIs that need a key. */
        val KEYED = setOf("openai", "anthropic")

        /** The provider reached at a local endpoint, with no key. */
        const val LOCAL = "ollama"

        /**
         * Every provider name the code knows: keyed ones, then the local one, then the CLIs.
         */
        val PROVIDERS = KEYED + LOCAL + CLIS
    }
}
