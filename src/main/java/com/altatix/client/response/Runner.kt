/*
 * Values of the run feature: saved configurations wrapping a RunConfigurationRequest, runs and
 * their states, CPU and memory of each process, and output paged by byte offset. A reader asks
 * from an offset, gets events and next, and asks again from next, while end shows how far the
 * output has reached.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * The same RunConfigurationRequest shape defines both a saved configuration and a suggestion.
 */
data class RunConfigurationResponse(val id: String, val definition: RunConfigurationRequest)

/** [state] is starting, running, exited, failed, stopped or launch_failed. */
data class RunResponse(
    val id: String,
    val configurationId: String,
    val name: String,
    val state: String,
    val pid: Long?,
    val startedAt: Long,
    val endedAt: Long?,
    val root: String?,
    val appUrl: String?,
    val exitCode: Int? = null,
)

data class RunProcessStats(val pid: Long, val startedAt: Long, val command: String, val cpuMillis: Long, val rssBytes: Long)

/** The processes of a run as /proc last showed them. */
data class RunStats(val ended: Boolean, val processes: List<RunProcessStats>, val cpuMillis: Long, val rssBytes: Long)

/** Output a run printed at [at] (epoch millis) on [stream] (stdout or stderr), from byte [offset]. */
data class RunOutputEvent(val at: Long, val text: String, val stream: String, val offset: Long)

/** A page of output; [next] is the offset to ask for next, [end] where the output ends now. */
data class RunOutputResponse(val events: List<RunOutputEvent>, val next: Long, val end: Long)

/**
 * Only where the output ends and whether the run has ended, with no text.
 */
data class RunOutputStats(val end: Long, val ended: Boolean)

/** A configuration the folder suggests, and the file it comes from. */
data class RunSuggestionResponse(val definition: RunConfigurationRequest, val source: String)

/**
 * Pairs a text answer with the configurations it suggests, which may be none.
 */
data class RunAnswerResponse(val answer: String, val suggestions: List<RunSuggestionResponse>)

data class DockerContainerResponse(val id: String, val name: String, val image: String, val state: String, val ports: String)

data class DeviceResponse(val id: String, val name: String, val platform: String, val kind: String, val state: String)
