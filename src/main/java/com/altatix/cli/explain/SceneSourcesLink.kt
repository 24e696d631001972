/*
 * Serves scene data by forwarding each request to the manager that owns it. Only a few methods
 * reshape results: files() flattens the code map into file facts and call links, and callers()
 * reads one hop of the workspace index. recordingPages() pages through a recording from its first
 * offset, following each page's next offset until the end or the byte cap. File and index reads go
 * through the workspace, and the call-graph members not overridden here come from the
 * IndexCallGraph delegate.
 */
package com.altatix.cli.explain

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.timeline.TimelineResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.scene.source.CallGraph
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.CodeSymbol
import com.altatix.scene.source.FileCall
import com.altatix.scene.source.FileFacts
import com.altatix.scene.source.RecordingPages
import com.altatix.scene.source.SceneSources
import com.altatix.timeline.TimelineManager
import com.altatix.tracer.recording.ExecutionRecorder
import com.altatix.walkthrough.WalkthroughManager
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.text.Charsets

/**
 * Wires [SceneSources] to the real managers and delegates [CallGraph] to [IndexCallGraph] over the
 * workspace index. Recording, recorded-source and file reads swallow failures (but not cancellation)
 * and yield null, so one bad or absent source never fails the whole scene; recording pages are read
 * interruptibly and byte-capped, and oversized files read as null.
 */
internal class SceneSourcesLink(
    private val workspace: WorkspaceManager,
    private val infraManager: InfraManager,
    private val walkthrough: WalkthroughManager,
    private val codemap: CodeMapManager,
    private val database: DatabaseManager,
    private val timelines: TimelineManager,
    private val recorder: ExecutionRecorder,
) : SceneSources, CallGraph by IndexCallGraph(workspace) {
    override suspend fun infra(root: String): InfraDiagram? = infraManager.diagram(root)

    override suspend fun activity(symbolId: String): ActivityDiagram? = walkthrough.activity(symbolId)

    override suspend fun evaluate(request: WalkEvalRequest): WalkEvaluation? = walkthrough.evaluate(request)

    override suspend fun tour(): MapTourResponse? = codemap.tour()

    /**
     * A non-null symbol wins, so base and head are ignored whenever a symbol is given.
     */
    override suspend fun impact(base: String?, head: String?, symbol: String?): ImpactResponse? = if (symbol != null) codemap.impactOf(symbol) else codemap.impact(base, head)

    override suspend fun files(): CodeFiles {
        val map = codemap.current()
        // The layer is not stored on the file entry; the map derives it per file through layerOf.
        val files = map.files.values.map { FileFacts(it.path, it.module, map.layerOf(it), it.category, it.lines) }
        // Links with zero calls are dropped, so only file pairs that actually call each other
        // appear.
        val calls = map.fileLinks.filter { it.calls > 0 }.map { FileCall(it.from, it.to, it.calls) }
        return CodeFiles(files, calls)
    }

    override suspend fun schema(root: String): DatabaseDiagram? = database.diagram(root)

    override suspend fun timeline(): TimelineResponse? = timelines.timeline()

    /**
     * Only the file list of the tree at that index is returned.
     */
    override suspend fun tree(index: Int): List<String> = timelines.tree(index).files

    /**
     * quietly turns any failure into null but rethrows cancellation.
     */
    override suspend fun recording(id: String): RecordingResponse? = quietly { recorder.recording(id) }

    override suspend fun recordingPages(id: String): RecordingPages? =
        runInterruptible(Dispatchers.IO) {
            // If the recording cannot be fetched, the result is null rather than an empty page
            // list.
            val recording = try {
                recorder.recording(id)
            } catch (_: Exception) {
                null
            } ?: return@runInterruptible null

            // Walk the recording's byte range [first, end), capped at MAX_EVENT_BYTES in total.
            val texts = mutableListOf<String>()
            var cursor = recording.first
            var bytes = 0L
            // The cap is checked before each read, so the total can pass it by up to one page: at
            // 31 MiB, a 2 MiB page is still read, giving 33 MiB, and then the loop stops.
            while (cursor < recording.end && bytes < MAX_EVENT_BYTES) {
                val page = recorder.read(id, cursor)
                // Breaking here leaves the cursor where it was, so the result is reported as
                // incomplete if the cursor is still short of the end.
                if (page.isEmpty() || page.next <= cursor) break // no progress — never spin on a stuck page
                val text = page.toString()
                texts += text
                bytes += page.json.size
                cursor = page.next
            }
            // The flag is true whenever reading stopped before the end, whether from the byte cap,
            // an empty page or a page that did not advance.
            RecordingPages(texts, cursor < recording.end)
        }

    /**
     * Cancellation is rethrown so the coroutine still stops; every other failure becomes null.
     */
    override suspend fun recordedSource(id: String, connection: String, source: Int): RecordedSourceResponse? = try {
        recorder.source(id, connection, source)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // Callers of a symbol straight from the live index (one hop), excluding the symbol itself. Interruptible IO.
    override suspend fun callers(symbolId: String): List<CodeSymbol> = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
        // Callers are deduplicated before the self filter, so a recursive symbol does not list
        // itself, and callers with no node in the index are skipped.
        val index = workspace.index
        index.edges(symbolId, false)
            .map { it.from }
            .distinct()
            .filter { it != symbolId }
            .mapNotNull { from -> index.node(from)?.let { IndexCallGraph.symbolOf(it) } }
    }

    override suspend fun workspaceFiles(): List<String> = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
        // Without a workspace root, an empty list is returned and the index is never touched.
        if (workspace.root == null) emptyList() else workspace.index.tree().files
    }

    override suspend fun read(path: String): String? {
        val bytes = try {
            workspace.file(path)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        // The limit is inclusive, so a file of exactly 1,000,000 bytes is still decoded; a null
        // from the workspace stays null.
        return bytes?.takeIf { it.size <= MAX_FILE_BYTES }?.toString(Charsets.UTF_8)
    }

    private inline fun <T> quietly(read: () -> T): T? = try {
        read()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e // structured concurrency — never swallow cancellation
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val MAX_FILE_BYTES = 1_000_000 // files larger than this read as null
        /**
         * 32 × 1024 × 1024 gives 33,554,432 bytes.
         */
        const val MAX_EVENT_BYTES = 32L * 1024 * 1024 // cap on total recording page bytes per read
    }
}
