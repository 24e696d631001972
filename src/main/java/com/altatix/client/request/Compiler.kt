package com.altatix.client.request

/** The units (project ids) to build or clear. */
data class BuildRequest(val units: List<String> = emptyList())

/** A project's dependency model to sync again. */
data class ProjectSyncRequest(val id: String = "")

/** The language server to install, for the project that needs it. */
data class ServerInstallRequest(val language: String = "", val project: String? = null)

/** A project as the environment routes name it: its id, build kind, folder and build file. */
data class EnvironmentProjectRequest(
    val id: String = "",
    val kind: String = "",
    val dir: String = "",
    val manifest: String = "",
)

/** The runtime (a candidate's kind) to use for [project]. */
data class EnvironmentChoiceRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val kind: String = "")

/** Pick a runtime that meets what [project] asks for. */
data class EnvironmentFixRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest())

/** A shell command to run in [project]'s folder with its runtime. */
data class EnvironmentRunRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val command: String = "")

/** Write the pin file offered for the runtime [kind]. */
data class EnvironmentPinRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val kind: String = "")
