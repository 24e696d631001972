package com.altatix.cli.review

import com.altatix.agentreplay.AgentReplay
import com.altatix.agentreplay.ReplayException
import com.altatix.bugreview.requirement.RequirementSourceReader
import com.altatix.bugreview.requirement.ReviewRequirementException
import com.altatix.bugreview.requirement.SourceText
import com.altatix.client.response.RequirementSessionResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.github.PullRequestHost

/**
 * Reads a GitHub pull request title + body through the connected
 * host — a missing PR reads as `null` — and a terminal session
 * through agent-replay by id.
 *
 * @property pulls The GitHub host provider for PR descriptions.
 * @property replay The agent-replay storage.
 */
class AppRequirementSources(
    private val pulls: () -> PullRequestHost,
    private val replay: AgentReplay,
) : RequirementSourceReader {

    /**
     * Reads a pull request's title and body. A pull request that
     * does not exist reads as `null`.
     *
     * @param number The pull request number.
     * @return The pull request's title and body, or `null` when it
     *    does not exist.
     */
    override suspend fun pull(number: Int): SourceText? =
        try {
            pulls().pullDescription(number).let { SourceText(it.title, it.body) }
        } catch (error: CodeReviewException) {
            when {
                // Only a 404 reads as a missing pull request; every other host error is rethrown
                // as a 400.
                error.status == NOT_FOUND -> null
                else -> throw ReviewRequirementException(400, error.message)
            }
        }

    /**
     * Reads a terminal-session transcript by recording id. A
     * recording that does not exist reads as `null`.
     *
     * @param id The recording id.
     * @return The session's user prompts, or `null` when it does
     *    not exist.
     */
    override suspend fun session(id: String): SourceText? =
        try {
            val detail = replay.recording(id)
            // Numbering starts at one, so the turn at index 0 becomes "Prompt 1".
            val prompts = detail.turns.mapIndexed { index, turn ->
                "Prompt ${index + 1}:\n${turn.prompt.trim()}"
            }
            SourceText(
                title = "${detail.recording.agentName}: ${detail.recording.title}",
                body = prompts.joinToString("\n\n"),
            )
        } catch (error: ReplayException) {
            when {
                // As with pull requests, only a 404 means the recording is missing.
                error.status == NOT_FOUND -> null
                else -> throw ReviewRequirementException(400, error.message)
            }
        }

    /**
     * Enumerates the terminal sessions for the picker: terminal
     * recordings with captured turns, paged until there are no more
     * pages or the cap is reached, capped at fifty.
     */
    override suspend fun sessions(): List<RequirementSessionResponse> {
        val own = mutableListOf<RequirementSessionResponse>()
        // A null cursor asks for the first page.
        var after: String? = null
        do {
            val page = try {
                replay.recordings(cursor = after, size = 200)
            } catch (error: ReplayException) {
                throw ReviewRequirementException(400, error.message)
            }
            // Only recordings that captured at least one turn and were made in the terminal are
            // offered.
            own += page.recordings
                .filter { it.turns > 0 && it.places.contains(OUTSIDE) }
                .map {
                    RequirementSessionResponse(
                        it.id, it.agentName, it.title, it.turns, it.branch, updatedAt = it.updatedAt,
                    )
                }
            after = page.next
        } while (after != null && own.size < OFFERED)
        return own.take(OFFERED)
    }

    private companion object {
        const val NOT_FOUND = 404
        const val OUTSIDE = "terminal"
        const val OFFERED = 50
    }
}
