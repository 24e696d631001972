/*
 * Keeps one requirements record per base and head pair, stored as a JSON file named from
 * CodeReviewManager.key. Every change goes through update, which loads the record, applies a
 * change, stamps updatedAt and writes the result back under a lock on the instance. When no file
 * exists yet, the loaded record is a fresh one in state none. Edits to sources or text first pass
 * through open, which refuses confirmed or skipped records. The flow therefore runs from none to
 * open, then to confirmed or skipped, and reopen returns it to open. Bad input and refused steps
 * are thrown as ReviewRequirementException with an HTTP-style status.
 */
package com.altatix.bugreview.requirement

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.response.RequirementSessionResponse
import com.altatix.client.response.RequirementSource
import com.altatix.client.response.RequirementsResponse
import com.altatix.codereview.CodeReviewManager
import java.nio.file.Path
import java.util.UUID

/** The title and text of a requirements source. */
data class SourceText(val title: String, val body: String)

/** Where requirements can be read from: pull requests and recorded terminal sessions. */
interface RequirementSourceReader {
    /**
     * Null means no such pull request; addSource turns it into a 404.
     */
    suspend fun pull(number: Int): SourceText?

    suspend fun session(id: String): SourceText?

    suspend fun sessions(): List<RequirementSessionResponse>
}

/**
 * The requirements a change is tested against, per base and head: sources are gathered while the
 * session is open, the person writes the requirements, then confirms them or skips the step.
 */
class ReviewRequirements(data: Path, private val reader: RequirementSourceReader) {
    private val files = JsonFiles(data)

    fun of(base: String, head: String): RequirementsResponse = load(base, head)

    /**
     * Only a record in state none becomes open; any other state is saved unchanged apart from a
     * new updatedAt.
     */
    fun open(base: String, head: String): RequirementsResponse = update(base, head) { if (it.state == "none") it.copy(state = "open") else it }

    suspend fun addSource(request: RequirementSourceRequest): RequirementsResponse {
        // The reader is called before update takes its lock. A missing number, id or text is a
        // 400, an unknown pull request or session is a 404, and a text source without a title is
        // titled Notes.
        val text = when (request.kind) {
            "pull" -> reader.pull(request.number ?: throw ReviewRequirementException(400, "Name the pull request."))
                ?: throw ReviewRequirementException(404, "There is no pull request #${request.number}.")
            "session" -> reader.session(request.id?.ifBlank { null } ?: throw ReviewRequirementException(400, "Name the session."))
                ?: throw ReviewRequirementException(404, "There is no session ${request.id}.")
            "text" -> SourceText(request.title?.ifBlank { null } ?: "Notes", request.text?.ifBlank { null } ?: throw ReviewRequirementException(400, "Give the text."))
            else -> throw ReviewRequirementException(400, "A source is a pull, a session or text.")
        }
        return update(request.base, request.head) {
            // Each source gets a random UUID as its id, which removeSource later matches; open
            // refuses settled records, so no source is added to confirmed or skipped requirements.
            open(it).copy(sources = it.sources + RequirementSource(UUID.randomUUID().toString(), request.kind, text.title, text.body))
        }
    }

    suspend fun sessions(base: String, head: String): List<RequirementSessionResponse> {
        // A session counts as used when a session source's title equals its agentName, a colon and
        // a space, and its title; for example, agent A with session Fix login is hidden once a
        // source is titled A: Fix login.
        val used = load(base, head).sources.filter { it.kind == "session" }.map { it.title }.toSet()
        return reader.sessions().filterNot { "${it.agentName}: ${it.title}" in used }
    }

    fun removeSource(base: String, head: String, sourceId: String): RequirementsResponse {
        // An unknown id is a 404; this check reads the record separately from the update that
        // follows, which just filters by id.
        if (load(base, head).sources.none { it.id == sourceId }) throw ReviewRequirementException(404, "There is no source $sourceId.")
        return update(base, head) { s -> open(s).copy(sources = s.sources.filterNot { it.id == sourceId }) }
    }

    /**
     * Replaces the whole text; blank text is accepted here and refused only at confirm.
     */
    fun write(base: String, head: String, requirements: String): RequirementsResponse = update(base, head) { open(it).copy(requirements = requirements) }

    fun confirm(base: String, head: String): RequirementsResponse = update(base, head) {
        // Confirm does not pass through open, so any record with non-blank text can be confirmed,
        // including one already confirmed or skipped.
        if (it.requirements.isBlank()) throw ReviewRequirementException(409, "Write the requirements before confirming them.")
        it.copy(state = "confirmed")
    }

    /**
     * Skip and reopen set the state directly, whatever it was before, so skipping also works from
     * none.
     */
    fun skip(base: String, head: String): RequirementsResponse = update(base, head) { it.copy(state = "skipped") }

    fun reopen(base: String, head: String): RequirementsResponse = update(base, head) { it.copy(state = "open") }

    /** Confirmed or skipped requirements are settled: they change only once reopened. */
    private fun open(s: RequirementsResponse): RequirementsResponse {
        // A record in state none becomes open here, so the first edit opens the step even without
        // a call to open.
        if (s.state == "confirmed" || s.state == "skipped") throw ReviewRequirementException(409, "These requirements are ${s.state}; reopen them first.")
        return s.copy(state = "open")
    }

    private fun name(base: String, head: String): String {
        if (base.isBlank() || head.isBlank()) throw ReviewRequirementException(400, "Name the base and the head.")
        // Blank names are refused before any file is touched, so every load and update needs both
        // ends of the range.
        return CodeReviewManager.key(base, head) + ".json"
    }

    /**
     * Until the first update the record is this default, in state none with no sources, empty text
     * and updatedAt 0, and nothing is written.
     */
    private fun load(base: String, head: String) =
        files.read(name(base, head), TYPE) { RequirementsResponse(base, head, "none", emptyList(), "", 0) }

    /**
     * Load, change and write happen under one lock, so two updates on the same instance never
     * interleave and lose a change; if change throws, nothing is written.
     */
    private fun update(base: String, head: String, change: (RequirementsResponse) -> RequirementsResponse) = synchronized(this) {
        change(load(base, head)).copy(updatedAt = System.currentTimeMillis()).also { files.write(name(base, head), it) }
    }

    private companion object {
        val TYPE = object : tools.jackson.core.type.TypeReference<RequirementsResponse>() {}
    }
}
