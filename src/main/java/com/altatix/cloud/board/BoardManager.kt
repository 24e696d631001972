/*
 * Keeps dashboards of cloud panels in one JSON file per code folder and reads them through
 * CloudManager. Every change goes through change, which holds the mutex while it reads the
 * folder's boards, applies a function and writes the list back. As a result, changes made through
 * one manager never overwrite each other. edit narrows this to one board and stamps updatedAt.
 * Reading a board turns each panel into a logs or metrics call over the last window milliseconds,
 * and live repeats that read on a timer.
 */
package com.altatix.cloud.board

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.cloud.*
import com.altatix.client.request.cloud.board.*
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.type.TypeReference

data class CloudPanel(val id: String, val panel: CloudPanelRequest, val place: CloudPanelPlace)

data class CloudBoard(val id: String, val name: String, val window: Long, val panels: List<CloudPanel>, val updatedAt: Long)

/** What one panel showed at one read: metric points or log lines, or why it could not. */
data class CloudPanelRead(val id: String, val title: String, val kind: String, val data: Any?, val error: String?)

data class CloudBoardRead(val board: String?, val at: Long, val window: Long, val panels: List<CloudPanelRead>)

/**
 * Dashboards of cloud metrics and logs, kept per code folder in [dir] and read through [cloud].
 */
class BoardManager(dir: Path, private val cloud: CloudManager, private val refreshMillis: Long = 30_000) {
    private val files = JsonFiles(dir)
    private val lock = Mutex()

    /**
     * Reads without taking the lock. The fallback gives an empty list for a folder that has no
     * file yet.
     */
    fun boards(root: String): List<CloudBoard> = files.read(name(root), LIST) { emptyList() }

    /**
     * New boards start with a one-hour window. A blank name becomes Board, and panels are placed
     * in request order.
     */
    suspend fun create(root: String, request: CloudBoardCreateRequest): CloudBoard = change(root) { boards ->
        val board = CloudBoard(UUID.randomUUID().toString(), request.name.ifBlank { "Board" }, HOUR,
            request.panels.mapIndexed { i, p -> panel(p, i) }, System.currentTimeMillis())
        (boards + board) to board
    }

    /** Panels worth starting with for the resources of one service. */
    fun templates(connection: String, service: String, resources: List<String>, region: String?): List<CloudPanelRequest> {
        // Each service gives a namespace, the dimension that names a resource, and the metrics to
        // chart. An unknown service is a 404.
        val (namespace, dimension, metrics) = SERVICES[service] ?: throw CloudException(404, "There are no templates for $service.")
        return resources.filter { it.isNotBlank() }.flatMap { resource ->
            val name = resource.substringAfterLast('/').substringAfterLast(':')
            // Makes one Sum panel per metric, filtered by the dimension set to the short name. A
            // lambda also gets a logs panel over the group /aws/lambda/ plus that name.
            metrics.map { CloudPanelRequest("$name $it", "metric", connection, region, namespace, it, mapOf(dimension to name), "Sum") } +
                (if (service == "lambda") listOf(CloudPanelRequest("$name logs", "logs", connection, region, group = "/aws/lambda/$name")) else emptyList())
        }
    }

    /** Reads panels sent without a board. */
    suspend fun read(root: String, request: CloudBoardReadRequest): CloudBoardRead =
        read(null, request.window, request.panels.mapIndexed { i, p -> panel(p, i) })

    suspend fun read(root: String, id: String, window: Long): CloudBoardRead {
        val board = board(root, id)
        // A window of zero or less falls back to the board's own, which is why live passes 0.
        return read(id, window.takeIf { it > 0 } ?: board.window, board.panels)
    }

    fun board(root: String, id: String): CloudBoard =
        boards(root).firstOrNull { it.id == id } ?: throw CloudException(404, "There is no board $id.")

    suspend fun update(root: String, id: String, request: CloudBoardUpdateRequest): CloudBoard = edit(root, id) {
        // A null field in the request keeps the board's current value.
        it.copy(name = request.name ?: it.name, window = request.window ?: it.window)
    }

    suspend fun delete(root: String, id: String): Map<String, Any> = change(root) { boards ->
        board(root, id)
        boards.filter { it.id != id } to mapOf("deleted" to true)
    }

    suspend fun addPanel(root: String, id: String, request: CloudPanelRequest): CloudBoard = edit(root, id) {
        // The new panel's index is the current panel count, so it takes the next slot in the grid.
        it.copy(panels = it.panels + panel(request, it.panels.size))
    }

    suspend fun updatePanel(root: String, id: String, panel: String, request: CloudPanelUpdateRequest): CloudBoard = edit(root, id) { board ->
        if (board.panels.none { it.id == panel }) throw CloudException(404, "There is no panel $panel.")
        board.copy(panels = board.panels.map { p ->
            if (p.id != panel) p else p.copy(panel = p.panel.copy(
                title = request.title ?: p.panel.title, region = request.region ?: p.panel.region, stat = request.stat ?: p.panel.stat,
                filter = request.filter ?: p.panel.filter, dimensions = request.dimensions ?: p.panel.dimensions,
            ))
        })
    }

    suspend fun removePanel(root: String, id: String, panel: String): CloudBoard = edit(root, id) { board ->
        board.copy(panels = board.panels.filter { it.id != panel })
    }

    suspend fun layout(root: String, id: String, request: CloudBoardLayoutRequest): CloudBoard = edit(root, id) { board ->
        val places = request.places.associateBy { it.id }
        board.copy(panels = board.panels.map { p -> places[p.id]?.let { p.copy(place = it) } ?: p })
    }

    /** The board read again every [refreshMillis] while watched; a board that goes away ends it. */
    fun live(root: String, id: String): Flow<CloudBoardRead> = flow {
        // The loop ends only when the collector stops or read throws, as board does with 404 once
        // the board has been deleted.
        while (true) {
            emit(read(root, id, 0))
            delay(refreshMillis)
        }
    }

    /**
     * Every panel is read over the same span, from now minus window to now, so all panels line up
     * in time.
     */
    private suspend fun read(board: String?, window: Long, panels: List<CloudPanel>): CloudBoardRead {
        val now = System.currentTimeMillis()
        val reads = panels.map { (id, p) ->
            try {
                val data: Any = if (p.kind == "logs") {
                    cloud.logs(CloudLogsRequest(p.connection, p.group, p.filter, p.region, now - window, now))
                } else {
                    // The last argument is the window in whole minutes, never below 60: an hour
                    // gives 60, and a day gives 1440.
                    cloud.metrics(CloudMetricsRequest(p.connection, p.namespace, p.metric, p.dimensions, p.stat, p.region, now - window, now,
                        (window / 1000 / 60).toInt().coerceAtLeast(60)))
                }
                CloudPanelRead(id, p.title, p.kind, data, null)
            } catch (e: CloudException) {
                // One panel's failure is shown on that panel; the others still read.
                CloudPanelRead(id, p.title, p.kind, null, e.message)
            }
        }
        return CloudBoardRead(board, now, window, reads)
    }

    /**
     * Lays panels out two to a row. Index 0 gives 0, 0; index 1 gives 6, 0; index 2 gives 0, 4;
     * index 3 gives 6, 4.
     */
    private fun panel(request: CloudPanelRequest, index: Int) =
        CloudPanel(UUID.randomUUID().toString(), request, CloudPanelPlace("", (index % 2) * 6, (index / 2) * 4))

    private suspend fun edit(root: String, id: String, change: (CloudBoard) -> CloudBoard): CloudBoard = change(root) { boards ->
        val changed = change(board(root, id)).copy(updatedAt = System.currentTimeMillis())
        boards.map { if (it.id == id) changed else it } to changed
    }

    /**
     * The mutex spans the read, the change and the write. If the change throws, nothing is
     * written.
     */
    private suspend fun <T> change(root: String, change: (List<CloudBoard>) -> Pair<List<CloudBoard>, T>): T = lock.withLock {
        val (boards, result) = change(boards(root))
        files.write(name(root), boards)
        result
    }

    // One file per folder, named by a hash so any path makes a file name.
    private fun name(root: String) = "boards-${Integer.toHexString(root.hashCode())}.json"

    private companion object {
        const val HOUR = 3_600_000L
        val LIST = object : TypeReference<List<CloudBoard>>() {}
        /**
         * Maps each service name to its namespace, dimension name and metric names, as used by
         * templates.
         */
        val SERVICES = mapOf(
            "lambda" to Triple("AWS/Lambda", "FunctionName", listOf("Invocations", "Errors", "Duration")),
            "ec2" to Triple("AWS/EC2", "InstanceId", listOf("CPUUtilization", "NetworkIn")),
            "sqs" to Triple("AWS/SQS", "QueueName", listOf("NumberOfMessagesSent", "ApproximateNumberOfMessagesVisible")),
            "s3" to Triple("AWS/S3", "BucketName", listOf("BucketSizeBytes", "NumberOfObjects")),
            "rds" to Triple("AWS/RDS", "DBInstanceIdentifier", listOf("CPUUtilization", "DatabaseConnections")),
        )
    }
}
