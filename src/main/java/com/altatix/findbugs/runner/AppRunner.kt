package com.altatix.findbugs.runner

/** A saved runner of the folder, with its state and the address it serves. */
data class AppRunner(
    val id: String = "",
    val name: String = "",
    val state: String = "",
    val url: String? = null,
    val command: String? = null,
)

/** A runner written from the code, for the person to accept before it starts. */
data class RunnerDraft(
    val name: String = "",
    val command: String = "",
    val cwd: String = ".",
    val url: String? = null,
    val env: Map<String, String> = emptyMap(),
)
