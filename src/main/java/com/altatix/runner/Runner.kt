/*
 * Declares the Run panel's contract: saved run configurations scoped to a folder, the ways a run
 * is started, and how its state and output are watched. Configurations are listed, saved,
 * reordered and deleted per folder and then started by id, alone, as a group, unsaved, or with
 * extra environment. A started run is seen through the `runs` and `stats` StateFlows, through
 * single `output` pages, and through the `follow` and `stream` flows. The calls that launch
 * processes or consult a model suspend, while the lookups return at once.
 */
package com.altatix.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.DockerContainerResponse
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The Run panel: the saved run configurations of a folder, and the runs started from them. */
interface Runner {
    /**
     * A StateFlow always holds a current list, so a new collector first gets the latest list of
     * runs and then each change to it.
     */
    val runs: StateFlow<List<RunResponse>>

    fun configurations(folder: Path): List<RunConfigurationResponse>
    /**
     * configId defaults to null, and an implementation's override cannot declare a different
     * default, so every caller omitting it passes null.
     */
    fun save(folder: Path, definition: RunConfigurationRequest, configId: String? = null): RunConfigurationResponse
    fun reorder(folder: Path, ids: List<String>): List<RunConfigurationResponse>
    fun delete(id: String)

    suspend fun start(configId: String): RunResponse

    /** Starts a configuration, or every member of a group. */
    suspend fun startAll(id: String): List<RunResponse>
    /**
     * Same as the single-id overload, but for a caller-chosen list of ids.
     */
    suspend fun startAll(ids: List<String>): List<RunResponse>
    suspend fun stopAll(id: String): List<RunResponse>
    suspend fun startUnsaved(folder: Path, key: String, definition: RunConfigurationRequest): RunResponse
    suspend fun startProfiled(id: String, env: Map<String, String>): RunResponse

    fun run(id: String): RunResponse
    suspend fun stop(id: String): RunResponse
    suspend fun restart(id: String): RunResponse
    fun stats(id: String): StateFlow<RunStats>
    /**
     * Returns one page read from fromOffset, holding at most maxBytes, which defaults to
     * PAGE_BYTES.
     */
    fun output(runId: String, fromOffset: Long, maxBytes: Int = PAGE_BYTES): RunOutputResponse
    fun outputStats(id: String): RunOutputStats

    /** Pages of output from [after] on, as the run prints them (an empty one each quiet second), until it ends. */
    fun follow(id: String, after: Long = 0): Flow<RunOutputResponse>
    /**
     * Gives a Flow of output events, where follow gives whole pages.
     */
    fun stream(id: String): Flow<RunOutputEvent>

    fun dockerContainers(folder: Path): List<DockerContainerResponse>
    suspend fun watchDocker(folder: Path, id: String): RunResponse

    /**
     * Not suspending, unlike discover, draft and ask below, so callers get an answer without
     * waiting on anything slower.
     */
    fun suggestions(folder: Path, files: List<String>): List<RunSuggestionResponse>
    suspend fun discover(folder: Path, files: List<String>): List<RunSuggestionResponse>
    suspend fun draft(folder: Path, files: List<String>, asked: String, mentions: List<String>): RunConfigurationRequest
    suspend fun ask(folder: Path, files: List<String>, request: RunAskRequest): RunAnswerResponse

    /** Stops every run and waits for them. */
    fun shutdown()

    /** Stops every run, outright when [force], waiting at most [timeoutMillis]. */
    fun close(force: Boolean, timeoutMillis: Long)

    companion object {
        // 256 * 1024 = 262,144 bytes, the default size limit of one output page.
        const val PAGE_BYTES = 256 * 1024
    }
}
