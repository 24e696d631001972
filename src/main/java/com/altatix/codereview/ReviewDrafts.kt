/*
 * Keeps one model-written review draft per commit range, lets the person edit its summary and
 * comments, and posts it as a pull request review. Each range's state (current draft, replaced
 * drafts and model runs) lives in its own JSON file named by the range key. Every change goes
 * through update, which reads, changes and writes that file under one lock. startDraft launches
 * write in the given scope, and write ends in ended, which records the run, swaps in the new draft
 * and publishes progress. Progress per range is a state flow that emit sets and follow streams.
 */
package com.altatix.codereview

import com.altatix.assistant.JsonFiles
import com.altatix.changes.ChangeReview
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.DraftComment
import com.altatix.client.response.DraftHistoryItem
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraft
import com.altatix.client.response.ReviewLensResponse
import com.altatix.client.response.ReviewOptionsResponse
import com.altatix.client.response.ReviewRun
import com.altatix.client.response.ReviewedRange
import com.altatix.codereview.reviewer.ReviewLenses
import com.altatix.notification.FailureReason
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/** What is kept of one range: its draft, the drafts it replaced, and the model's runs on it. */
private data class DraftState(val draft: ReviewDraft? = null, val history: List<DraftHistoryItem> = emptyList(), val runs: List<ReviewRun> = emptyList())

/** Review drafts written by the model, edited by the person and posted to the pull request. */
class ReviewDrafts internal constructor(private val review: CodeReviewManager, data: Path, private val scope: CoroutineScope) {
    /**
     * Drafts live in a `drafts` folder, one file per range.
     */
    private val files = JsonFiles(data.resolve("drafts"))
    /**
     * The running write job per range key; startDraft adds it, and ended or cancelDraft removes
     * it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Latest progress per range key, created on first use from the saved draft and replaced by
     * each emit.
     */
    private val progress = ConcurrentHashMap<String, MutableStateFlow<DraftProgressResponse>>()

    /**
     * A named base or head wins over git's suggestion; only refs of kind branch are offered.
     */
    suspend fun options(base: String?, head: String?): ReviewOptionsResponse {
        val info = review.git.info()
        return ReviewOptionsResponse(base ?: info.suggestedBase, head ?: info.suggestedHead, info.suggestion,
            info.refs.filter { it.kind == "branch" }.map { it.name }, ReviewLenses.responses())
    }

    suspend fun draft(base: String?, head: String?): ReviewDraft? = review.range(base, head).let { load(it).draft }

    /**
     * Reads every saved range file, skips ranges with no current draft, and lists the rest with
     * the newest update first.
     */
    fun reviewed(): List<ReviewedRange> = files.list(".").mapNotNull { name ->
        files.read(name, TYPE) { DraftState() }.draft?.let { ReviewedRange(it.base, it.head, it.comments.size, it.updatedAt) }
    }.sortedByDescending { it.updatedAt }

    /** The draft's progress on one range, now and as it changes. */
    fun follow(base: String?, head: String?): Flow<DraftProgressResponse> = flow {
        // Resolving the range inside the flow defers it to collection. A state flow never
        // completes, so collectors follow it until they stop.
        val r = review.range(base, head)
        emitAll(progressOf(r))
    }

    suspend fun startDraft(request: DraftReviewRequest): DraftProgressResponse {
        val r = review.range(request.base, request.head)
        val key = CodeReviewManager.key(r.base, r.head)
        // No lenses means the correctness lens alone; any unknown name fails before anything is
        // saved.
        val lenses = request.lenses.ifEmpty { listOf("correctness") }.map { ReviewLenses.of(it) ?: throw CodeReviewException("DRAFT_LENS", "There is no lens named $it.") }
        val run = ReviewRun(UUID.randomUUID().toString(), lenses.map { it.id }, "running", System.currentTimeMillis(), null, null, 0)
        // The check for a live job, the saved run and the launch share one lock on this object, so
        // two starts on the same range can't both pass the check; the second gets a 409.
        return synchronized(this) {
            if (jobs[key]?.isActive == true) throw CodeReviewException("DRAFT_RUNNING", "A draft of this change is being written; cancel it or wait.", 409)
            update(r) { it.copy(runs = listOf(run) + it.runs) }
            // The progress returned still carries the previous draft while the new one is written.
            emit(r, "running", "Writing the draft", load(r).draft).also { jobs[key] = scope.launch { write(r, run.id, lenses, request.focus) } }
        }
    }

    private suspend fun write(r: ChangeReview, runId: String, lenses: List<ReviewLensResponse>, focus: String?) = try {
        val rules = review.rules.rules().joinToString("") { "\n- ${it.title}: ${it.text}" }
        val answer = review.ask(INSTRUCTIONS, "Review this change.\n" + lenses.joinToString("\n") { "${it.title}: ${it.prompt}" } +
            (if (rules.isEmpty()) "" else "\nThe team's rules:$rules") + (focus?.let { "\nFocus on: $it" } ?: "") +
            "\nWrite each remark on its own line as `path:line: remark`, then a short summary.\n\n" + review.diff(r))
        val changed = r.files.map { it.path }.toSet()
        // Only remarks on files the range changed are kept, and each is tagged with the first
        // lens, whichever lens prompted it.
        val comments = CodeReviewManager.located(answer).filter { it.first in changed }.map { (path, line, text) -> DraftComment(UUID.randomUUID().toString(), path, line, text, lenses[0].id) }
        // The summary is the answer without the lines that carried a kept remark, so a remark on a
        // file outside the range stays in the summary.
        val summary = answer.lines().filterNot { line -> comments.any { line.contains("${it.path}:${it.line}") } }.joinToString("\n").trim()
        ended(r, runId, "done", answer, ReviewDraft(r.base, r.head, summary, comments, "ready", System.currentTimeMillis(), runId))
    } catch (e: CancellationException) {
        ended(r, runId, "cancelled", null, null)
    } catch (e: Throwable) {
        // The failure's reason is stored as the run's answer and shown as the progress message.
        ended(r, runId, "failed", FailureReason.of(e), null)
    }

    suspend fun history(base: String?, head: String?): List<DraftHistoryItem> = load(review.range(base, head)).history

    suspend fun historyItem(base: String?, head: String?, id: String?): DraftHistoryItem =
        history(base, head).firstOrNull { it.id == id } ?: throw CodeReviewException("DRAFT_HISTORY", "There is no saved draft $id.", 404)

    suspend fun restore(base: String?, head: String?, id: String): ReviewDraft {
        val item = historyItem(base, head, id)
        val r = review.range(base, head)
        // The current draft is first pushed into history, then the chosen item becomes the draft
        // with a fresh time and leaves history. Restoring A over B leaves B in history under a new
        // id.
        update(r) { keep(it).let { s -> s.copy(draft = item.draft.copy(updatedAt = System.currentTimeMillis()), history = s.history.filterNot { h -> h.id == id }) } }
        return changedDraft(r)
    }

    suspend fun deleteHistory(base: String?, head: String?, id: String): List<DraftHistoryItem> =
        update(review.range(base, head)) { s -> s.copy(history = s.history.filterNot { it.id == id }) }.history

    suspend fun runs(base: String?, head: String?): List<ReviewRun> = load(review.range(base, head)).runs

    suspend fun run(base: String?, head: String?, id: String?): ReviewRun =
        runs(base, head).firstOrNull { it.id == id } ?: throw CodeReviewException("DRAFT_RUN", "There is no run $id.", 404)

    suspend fun deleteRun(base: String?, head: String?, id: String): List<ReviewRun> =
        update(review.range(base, head)) { s -> s.copy(runs = s.runs.filterNot { it.id == id }) }.runs

    suspend fun cancelDraft(base: String?, head: String?): DraftProgressResponse {
        val r = review.range(base, head)
        // The job is removed before it is joined, so ended finds nothing left to remove. join
        // waits for the job to finish, so the progress read afterwards reflects what write
        // recorded. With no running job this only reports the current progress.
        jobs.remove(CodeReviewManager.key(r.base, r.head))?.let { it.cancel(); it.join() }
        return progressOf(r).value
    }

    /** Puts the draft away among the saved ones. */
    suspend fun clear(base: String?, head: String?): DraftProgressResponse {
        val r = review.range(base, head)
        // keep moves the draft into history, so nothing is lost; without a draft the state is
        // unchanged.
        update(r) { keep(it) }
        return emit(r, "none", "", null)
    }

    suspend fun updateDraft(request: DraftSummaryRequest): ReviewDraft = edit(request.base, request.head) { it.copy(summary = request.summary) }

    suspend fun updateComment(request: DraftCommentUpdateRequest): ReviewDraft = edit(request.base, request.head) { d ->
        comment(d, request.id)
        // comment throws a 404 for an unknown id before any change is made; a null body or line
        // keeps the old one.
        d.copy(comments = d.comments.map { if (it.id == request.id) it.copy(body = request.body ?: it.body, line = request.line ?: it.line) else it })
    }

    suspend fun addComment(request: DraftCommentAddRequest): ReviewDraft {
        // Lines count from 1.
        if (request.path.isBlank() || request.line < 1 || request.body.isBlank()) throw CodeReviewException("DRAFT_COMMENT", "A comment needs a file, a line and some text.")
        // Only adding a comment may create a draft, which starts empty and ready.
        return edit(request.base, request.head, create = true) { it.copy(comments = it.comments + DraftComment(UUID.randomUUID().toString(), request.path, request.line, request.body)) }
    }

    suspend fun deleteComment(base: String?, head: String?, id: String): ReviewDraft = edit(base, head) { d ->
        comment(d, id)
        d.copy(comments = d.comments.filterNot { it.id == id })
    }

    suspend fun post(request: PostReviewRequest): PostedReviewResponse {
        if (request.event !in EVENTS) throw CodeReviewException("DRAFT_POST", "The review's event is one of ${EVENTS.joinToString()}.")
        if (request.number < 1) throw CodeReviewException("DRAFT_POST", "Name the pull request to post to.")
        // A draft with a blank summary and no comments counts as none.
        val draft = draft(request.base, request.head)?.takeIf { it.summary.isNotBlank() || it.comments.isNotEmpty() }
            ?: throw CodeReviewException("DRAFT_EMPTY", "There is no draft to post.", 409)
        // The review is posted before the draft is marked, so a failed post leaves the draft as it
        // was.
        val posted = review.host.postReview(request.number, request.repository, draft.summary, request.event, draft.comments.map { Triple(it.path, it.line, it.body) })
        edit(request.base, request.head) { it.copy(state = "posted") }
        return posted
    }

    private fun comment(draft: ReviewDraft, id: String) =
        draft.comments.firstOrNull { it.id == id } ?: throw CodeReviewException("DRAFT_COMMENT", "There is no comment $id.", 404)

    /**
     * Every edit sets updatedAt to now, whatever the change did, and then publishes the saved
     * draft as progress.
     */
    private suspend fun edit(base: String?, head: String?, create: Boolean = false, change: (ReviewDraft) -> ReviewDraft): ReviewDraft {
        val r = review.range(base, head)
        update(r) { s ->
            val draft = s.draft ?: if (create) ReviewDraft(r.base, r.head, "", emptyList(), "ready", 0) else throw CodeReviewException("DRAFT_NONE", "There is no draft of this change.", 404)
            s.copy(draft = change(draft).copy(updatedAt = System.currentTimeMillis()))
        }
        return changedDraft(r)
    }

    /**
     * Reads back what update saved; callers reach it only after a draft was written, which the
     * non-null assertion relies on.
     */
    private fun changedDraft(r: ChangeReview): ReviewDraft = load(r).draft!!.also { emit(r, it.state, "", it) }

    /**
     * Marks the run with its end state, end time, answer and comment count, and a new draft pushes
     * the old one into history. Progress reads `ready` when a draft came, else the run's state,
     * and carries a message only for failures.
     */
    private fun ended(r: ChangeReview, runId: String, state: String, answer: String?, draft: ReviewDraft?) {
        update(r) { s ->
            val runs = s.runs.map { if (it.id == runId) it.copy(state = state, endedAt = System.currentTimeMillis(), answer = answer, comments = draft?.comments?.size ?: 0) else it }
            (if (draft != null) keep(s).copy(draft = draft) else s).copy(runs = runs)
        }
        jobs.remove(CodeReviewManager.key(r.base, r.head))
        emit(r, if (draft != null) "ready" else state, answer.takeIf { state == "failed" } ?: "", load(r).draft)
    }

    /** The state with its current draft moved into the history. */
    private fun keep(s: DraftState) =
        s.draft?.let { s.copy(draft = null, history = listOf(DraftHistoryItem(UUID.randomUUID().toString(), System.currentTimeMillis(), it)) + s.history) } ?: s

    /**
     * The first reader of a range seeds its flow from the saved draft, or with state `none`.
     */
    private fun progressOf(r: ChangeReview) = progress.getOrPut(CodeReviewManager.key(r.base, r.head)) {
        val draft = load(r).draft
        MutableStateFlow(DraftProgressResponse(r.base, r.head, draft?.state ?: "none", "", draft))
    }

    private fun emit(r: ChangeReview, state: String, message: String, draft: ReviewDraft?) =
        DraftProgressResponse(r.base, r.head, state, message, draft).also { progressOf(r).value = it }

    private fun name(r: ChangeReview) = CodeReviewManager.key(r.base, r.head) + ".json"

    private fun load(r: ChangeReview): DraftState = files.read(name(r), TYPE) { DraftState() }

    /**
     * The read and the write happen under one lock on the file store, so concurrent changes to a
     * range don't overwrite each other.
     */
    private fun update(r: ChangeReview, change: (DraftState) -> DraftState): DraftState = synchronized(files) {
        change(load(r)).also { files.write(name(r), it) }
    }

    private companion object {
        val TYPE = object : TypeReference<DraftState>() {}
        /**
         * The review events a post may carry.
         */
        val EVENTS = listOf("COMMENT", "APPROVE", "REQUEST_CHANGES")
        const val INSTRUCTIONS = "You review code changes as a careful senior engineer. Be specific and brief."
    }
}
