/*
 * Request bodies for the Run panel: a RunConfigurationRequest nests its RunLaunch, whose mode
 * decides which launch fields count, and the smaller requests name configurations by id or key.
 * Every field has a default, so a body that leaves a field out still builds, with mode falling
 * back to shell and cwd to the folder itself.
 */
package com.altatix.client.request

/**
 * How a run starts: `exec` runs [executable] with [args]; `shell` runs [command] and [args] in
 * `/bin/sh`; `group` starts the saved configurations named in [members].
 */
data class RunLaunch(
    val mode: String = "shell",
    val executable: String? = null,
    val command: String? = null,
    val args: List<String> = emptyList(),
    val members: List<String> = emptyList(),
)

/** A run configuration as the Run panel edits it; [cwd] is relative to the folder. */
data class RunConfigurationRequest(
    val name: String = "",
    val launch: RunLaunch = RunLaunch(),
    val cwd: String = ".",
    val env: Map<String, String> = emptyMap(),
    val appUrl: String? = null,
    val toolchain: String? = null,
    val role: String? = null,
)

/**
 * The ids of the configurations to start; an empty list is the default.
 */
data class RunStartRequest(val ids: List<String> = emptyList())

/**
 * The configuration ids in their new order.
 */
data class RunOrderRequest(val ids: List<String> = emptyList())

/**
 * Pairs a full configuration definition with key instead of a saved id; both default to empty.
 */
data class RunUnsavedRequest(val key: String = "", val definition: RunConfigurationRequest = RunConfigurationRequest())

data class RunDraftRequest(val asked: String = "", val mentions: List<String> = emptyList())

data class RunAskRequest(val question: String = "", val mentions: List<String> = emptyList())

/** Something a demo needs running first, such as its API; [ready] is the address that answers once it is up. */
data class DemoNeed(val name: String = "", val command: List<String> = emptyList(), val cwd: String = "", val ready: String = "")
