/*
 * Wire types of the compiler view: units found in the folder, the problems builds reported,
 * measures of each build split into steps, history per step, the build tool in use and the graph
 * of units. A BuildMeasureResponse holds its StepResponse list, and a UnitResponse carries its
 * last measure or null.
 */
package com.altatix.client.response

import com.fasterxml.jackson.annotation.JsonInclude

/** A build found in the open folder. */
data class BuildFoundResponse(val id: String, val name: String, val kind: String, val dir: String)

/** A unit the compiler can build; [tool] is the command that builds it. */
data class UnitResponse(
    val id: String,
    val name: String,
    val kind: String,
    val dir: String,
    val manifest: String,
    val tool: String,
    val state: String,
    val last: BuildMeasureResponse?,
)

/** One problem a build reported; [path] is relative to the folder where it lies inside it. */
data class ProblemResponse(
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int,
    val severity: String,
    val message: String,
    val step: String,
)

/**
 * errors and warnings count a unit's problems; ProblemsResponse pairs these counts with the
 * problems themselves.
 */
data class CompilerStatusResponse(val id: String, val state: String, val errors: Int, val warnings: Int)

data class ProblemsResponse(val units: List<CompilerStatusResponse>, val problems: List<ProblemResponse>)

/** One step of a build (a Maven goal, an npm script, a Gradle task …) and the problems per file in it. */
data class StepResponse(val name: String, val millis: Long, val lines: Int, val errors: Int, val warnings: Int, val files: Map<String, Int>)

/**
 * exitCode is nullable and kept apart from result; the totals of errors and warnings sit beside
 * the per-step counts.
 */
data class BuildMeasureResponse(
    val id: String,
    val unit: String,
    val command: List<String>,
    val startedAt: Long,
    val millis: Long,
    val result: String,
    val exitCode: Int?,
    val errors: Int,
    val warnings: Int,
    val steps: List<StepResponse>,
)

/**
 * The measured builds of one unit.
 */
data class MetricsResponse(val unit: String, val builds: List<BuildMeasureResponse>)

/** One build's run of a step: its time and the problems in it (in the asked file, if one was). */
data class TaskRunResponse(val build: String, val startedAt: Long, val millis: Long, val problems: Int)

/**
 * file is null when no file was asked for, and NON_NULL then leaves it out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TaskResponse(val unit: String, val name: String, val file: String?, val runs: List<TaskRunResponse>)

/** The build tool a project uses: a wrapper of its own, or the one on the machine. */
data class VariantResponse(val tool: String, val command: List<String>, val wrapper: Boolean)

/**
 * A node of the graph; BuildEdgeResponse names nodes through from and to.
 */
data class BuildNodeResponse(val id: String, val name: String, val kind: String, val dir: String)

/** [kind] is "module" (built by [from]) or "dependency" ([from] uses [to]). */
data class BuildEdgeResponse(val from: String, val to: String, val kind: String)

data class BuildGraphResponse(val nodes: List<BuildNodeResponse>, val edges: List<BuildEdgeResponse>)
