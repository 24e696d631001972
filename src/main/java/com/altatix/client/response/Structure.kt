/*
 * Values describing a folder's projects: each project with its manifest, graphs and dependency
 * count, a nested folder tree, the dependencies of one graph, language-server sync state, and
 * runtimes. EnvironmentResponse joins what the project requires, the runtimes found, the choice
 * with an optional pin file to write, and any problems.
 */
package com.altatix.client.response

import com.altatix.client.request.EnvironmentProjectRequest

data class StructureProjectResponse(
    val id: String,
    val name: String,
    val kind: String,
    val dir: String,
    val manifest: String,
    val graphs: List<String>,
    val dependencies: Int,
)

data class StructureResponse(val projects: List<StructureProjectResponse>)

/** A folder of a project; [kind] is sources, tests, resources, module or folder. */
data class StructureNodeResponse(val name: String, val path: String, val kind: String, val files: Int, val children: List<StructureNodeResponse>)

/**
 * A project's folder tree from root; each node holds its own children, so the tree nests to any
 * depth.
 */
data class ProjectTreeResponse(val project: String, val root: StructureNodeResponse)

data class DependencyResponse(val name: String, val version: String?, val project: String?)

data class DependenciesResponse(val project: String, val graph: String, val dependencies: List<DependencyResponse>)

data class ServerSyncResponse(
    val project: String,
    val language: String,
    val server: String?,
    val available: Boolean,
    val syncedAt: Long?,
    val state: String,
    val output: String?,
)

data class RuntimeResponse(val kind: String, val language: String, val version: String, val home: String)

/** What the project asks for, and the file that says it; [exact] for a pin, else a minimum. */
data class RequirementResponse(val version: String, val source: String, val exact: Boolean)

/** A pin file to write: [current] is what it says now (null when missing). */
data class PinResponse(val file: String, val current: String?, val proposed: String)

/**
 * chosen marks the picked runtime; pin is nullable, so a choice can come with no file to write.
 */
data class ChoiceResponse(val kind: String, val version: String, val home: String, val chosen: Boolean, val pin: PinResponse?)

data class EnvironmentResponse(
    val project: EnvironmentProjectRequest,
    val language: String,
    val required: RequirementResponse?,
    val candidates: List<RuntimeResponse>,
    val choice: ChoiceResponse?,
    val problems: List<String>,
    val variant: VariantResponse,
)

/**
 * One command run in the environment, with its exit code and output.
 */
data class EnvironmentRunResponse(val command: String, val exitCode: Int, val output: String)
