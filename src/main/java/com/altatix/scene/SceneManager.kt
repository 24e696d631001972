/*
 * Builds viewer scenes (a title, a view, actors and beats) from the facts a SceneSources provides.
 * Most methods fetch one source, answer 404 through missing when it gives null, and map its items
 * straight to actors and beats. trace replays recorded call and return events on a stack per
 * thread, and services reads a compose file by its indentation. evidence and functionScript
 * combine symbol lookups, call lists and file text. Nothing is kept between calls.
 */
package com.altatix.scene

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.*
import com.altatix.scene.script.SceneScript
import com.altatix.scene.source.CodeSymbol
import com.altatix.scene.source.SceneSources

/** Makes scenes of the folder's infrastructure, code, data, history and runs, from [sources]. */
class SceneManager(private val sources: SceneSources) {
    suspend fun infrastructure(root: String): Scene {
        val infra = sources.infra(root) ?: missing("Terraform root $root")
        return Scene(infra.root, SceneView.MAP, infra.nodes.map { Actor(it.id, it.name, it.type, it.file, it.line) }, infra.references.map { Beat(it.from, it.to) })
    }

    suspend fun run(request: WalkEvalRequest): Scene {
        val walk = sources.evaluate(request) ?: missing("function ${request.symbol}")
        val steps = walk.steps.map { Actor(it.id, it.title, it.kind, null, it.line) }
        // Needs at least one step, since last() throws on an empty list. Steps a, b, c give beats
        // a→b and b→c, then a final beat from c with no target that carries the walk's answer.
        return Scene(walk.symbolId, SceneView.FLOW, steps, steps.zipWithNext { a, b -> Beat(a.id, b.id) } + Beat(steps.last().id, null, walk.answer))
    }

    suspend fun function(symbol: String): Scene {
        val activity = sources.activity(symbol) ?: missing("function $symbol")
        return Scene(activity.label, SceneView.FLOW, activity.nodes.map { Actor(it.id, it.title, it.kind, activity.file, it.line) },
            activity.edges.map { Beat(it.from, it.to, it.label) })
    }

    suspend fun tour(): Scene {
        val tour = sources.tour() ?: missing("tour of this folder")
        // Each stop is its own actor, keyed by path, with a targetless beat that says why it is on
        // the tour.
        return Scene("A tour of the code", SceneView.FLOW, tour.stops.map { Actor(it.path, it.path, it.module, it.path) }, tour.stops.map { Beat(it.path, null, it.why) })
    }

    // The changed code, what it reaches, and the calls between.
    suspend fun impact(base: String?, head: String?, symbol: String?): Scene {
        val impact = sources.impact(base, head, symbol) ?: missing("change to weigh")
        // Used below so that only file calls with both ends inside the change or its reach become
        // beats.
        val files = impact.changed + impact.files
        val actors = impact.changed.map { Actor(it, it, "changed", it) } + impact.files.map { Actor(it, it, "reached", it) }
        // distinctBy keeps the first actor with a given id, so a file that is both changed and
        // reached shows as "changed".
        return Scene("What ${symbol ?: "the change"} reaches", SceneView.MAP, actors.distinctBy { it.id },
            sources.files().calls.filter { it.from in files && it.to in files }.map { Beat(it.from, it.to, "${it.calls} calls") })
    }

    suspend fun schema(root: String): Scene {
        val schema = sources.schema(root) ?: missing("schema folder $root")
        return Scene(schema.root, SceneView.MAP, schema.tables.map { Actor(it.name, it.name, "table", it.file) },
            schema.references.map { Beat(it.from, it.to, it.columns.joinToString()) })
    }

    suspend fun history(): Scene {
        // One actor per week, keyed by its start, with a targetless beat counting commits and
        // naming the authors.
        val weeks = (sources.timeline() ?: missing("history")).weeks
        return Scene("History", SceneView.TIMELINE, weeks.map { Actor(it.start, it.start, "week") },
            weeks.map { Beat(it.start, null, "${it.commits} commits by ${it.authors.joinToString()}") })
    }

    // Each call, from the function running on its thread.
    suspend fun trace(id: String): Scene {
        // Checked first so a missing recording answers 404 before any pages are read.
        sources.recording(id) ?: missing("recording $id")
        val beats = mutableListOf<Beat>()
        // Each thread has its own call stack, and events with no thread share the "" stack.
        val stacks = mutableMapOf<String, ArrayDeque<String>>()
        // Each page text parses to a node whose elements are events, taken in order.
        for (text in sources.recordingPages(id)?.texts.orEmpty()) for (event in Json.mapper.readTree(text)) {
            val stack = stacks.getOrPut(event.path("thread").asString("")) { ArrayDeque() }
            val name = event.path("class").asString("") + "." + event.path("method").asString("")
            // A return pops its thread's stack, and any other kind is treated as a call. The
            // call's beat comes from the caller on top of the stack, or from the call itself when
            // the stack is empty, and then the call is pushed. Calls A, then B, then C with a
            // return in between give beats A→A, A→B, A→C.
            if (event.path("kind").asString("") == "return") stack.removeLastOrNull()
            else beats += Beat(stack.lastOrNull() ?: name, name, "line ${event.path("line").asInt()}").also { stack += name }
        }
        // Every beat built above sets its target, so the actors are the distinct callees in the
        // order they were first seen.
        return Scene("Recording $id", SceneView.SEQUENCE, beats.map { it.to!! }.distinct().map { Actor(it, it, "function") }, beats)
    }

    // The lines where one symbol calls the other.
    suspend fun evidence(request: EvidenceRequest): List<LinkEvidence> = request.beats.flatMap { beat ->
        val from = sources.symbol(beat.from) ?: return@flatMap emptyList()
        // A file that cannot be read gives no lines, and each quoted line is then "".
        val lines = sources.read(from.file)?.lines().orEmpty()
        // Call lines are 1-based, hence it.line - 1; a line outside the file is quoted as "".
        sources.calls(from.id).filter { it.to == beat.to }.map { LinkEvidence(it.from, it.to, from.file, it.line, lines.getOrElse(it.line - 1) { "" }.trim()) }
    }

    /**
     * The whole base name must match, so docker-compose.yml, compose.yaml and compose.override.yml
     * all count.
     */
    suspend fun serviceSources(): List<String> = sources.workspaceFiles().filter { Regex("(docker-)?compose[\\w.-]*\\.ya?ml").matches(it.substringAfterLast('/')) }

    // The services of a compose file and which depends on which.
    suspend fun services(source: String): Scene {
        val actors = mutableListOf<Actor>()
        val beats = mutableListOf<Beat>()
        var inServices = false
        var depends = false
        // Blank and comment lines are dropped first, so they neither end a section nor become
        // beats.
        for (line in (sources.read(source) ?: missing("file $source")).lines().filter { it.isNotBlank() && !it.trim().startsWith("#") }) {
            val text = line.trim()
            // Assumes two-space indentation. Column 0 switches the services section on or off,
            // column 2 names a service and resets the dependency flag, and column 4 turns it on
            // for depends_on or links. Deeper lines are then dependencies of the last service, so
            // "web:", "depends_on:", "- db" gives a beat web→db.
            when (line.length - line.trimStart().length) {
                0 -> inServices = text == "services:"
                2 -> if (inServices) actors += text.removeSuffix(":").let { Actor(it, it, "service", source) }.also { depends = false }
                4 -> depends = text.startsWith("depends_on") || text.startsWith("links")
                else -> if (inServices && depends) beats += Beat(actors.last().id, text.removePrefix("- ").substringBefore(':'), "depends on")
            }
        }
        return Scene(source, SceneView.MAP, actors, beats)
    }

    suspend fun sequence(diagram: SequenceDiagram): Scene = Scene(diagram.symbolId, SceneView.SEQUENCE,
        diagram.participants.map { id -> sources.symbol(id)?.actor() ?: Actor(id, id) }, diagram.messages.map { Beat(it.from, it.to, it.label) })

    /** A relay draft cut from the code with no model: the function, and each call it makes in order. */
    suspend fun functionScript(name: String): SceneScript {
        val function = sources.symbol(name) ?: throw SceneException(404, "No function to draft.")
        // Sorting by line puts the beats in the order the calls appear in the function's source.
        val calls = sources.calls(function.id).sortedBy { it.line }
        val callees = calls.mapNotNull { sources.symbol(it.to) }.distinct()
        // The function comes first, then each distinct callee with a known symbol. A call whose
        // target has no symbol still gets a beat, and SceneScript.cast drops that beat because it
        // names no actor.
        return SceneScript(function.name, SceneView.RELAY.id, (listOf(function) + callees).map { it.actor() },
            calls.map { Beat(function.id, it.to, "calls ${it.label} at line ${it.line}") })
    }

    private fun CodeSymbol.actor() = Actor(id, name, "function", file, startLine)

    /**
     * Returning Nothing lets callers use it on the right of ?: as an expression.
     */
    private fun missing(what: String): Nothing = throw SceneException(404, "There is no $what.")
}
