/*
 * Builds and stores a team's weekly delivery retro. The week of pull request activity comes from
 * the injected week function, and each retro part is written by the injected ask function from a
 * fixed role, the part's prompt and the week as JSON. Parts are kept in one JSON file, keyed by
 * repository and the week's start and end. retro only reads what is kept, while write produces new
 * parts and merges them over the kept ones.
 */
package com.altatix.codereview.github.retro

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.CodeReviewException
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import tools.jackson.core.type.TypeReference

/** A week's GitHub activity and the retro parts written about it. */
data class DeliveryRetro(val week: GitHubWeekResponse, val parts: Map<String, String>)

/** The team's delivery retro of a week of pull requests, each part written by the AI and kept. */
class DeliveryRetros(
    data: Path,
    private val week: suspend (LocalDate, Int) -> GitHubWeekResponse,
    private val ask: suspend (String, String) -> String,
) {
    private val files = JsonFiles(data)

    /**
     * Never calls the model: it fetches the week (ending today in UTC when no end is given) and
     * pairs it with the kept parts, which are an empty map if none were ever written.
     */
    suspend fun retro(end: LocalDate?, days: Int): DeliveryRetro = read(week(end ?: today(), days))

    /** Writes [parts] (all when none are named) again and keeps them beside the others. */
    suspend fun write(end: LocalDate?, days: Int, parts: List<String>): DeliveryRetro {
        // The first unknown part name is refused before the week is fetched or the model is asked,
        // so a bad request makes no calls.
        parts.firstOrNull { it !in PARTS }?.let { throw CodeReviewException("GITHUB_RETRO", "No retro part $it; the parts are ${PARTS.keys.joinToString()}.") }
        val week = week(end ?: today(), days)
        // An empty list writes every part in the order PARTS keeps (wins, delays, next). Each
        // prompt is the part's text, a blank line, then the whole week as JSON.
        val written = parts.ifEmpty { PARTS.keys.toList() }.associateWith { ask(ROLE, "${PARTS[it]}\n\n${Json.write(week)}") }
        // New parts replace kept ones of the same name and keep the rest, and other weeks' entries
        // are carried over as the whole file is rewritten.
        files.write(RETROS, kept() + (key(week) to read(week).parts + written))
        return read(week)
    }

    private fun read(week: GitHubWeekResponse) = DeliveryRetro(week, kept()[key(week)].orEmpty())

    /**
     * Because the week's start and end are in the key, two requests with a different end or days
     * count are separate retros even for one repository.
     */
    private fun key(week: GitHubWeekResponse) = "${week.repository} ${week.start} ${week.end}"

    private fun today() = LocalDate.now(ZoneOffset.UTC)

    /**
     * A missing retros file reads as an empty map.
     */
    private fun kept(): Map<String, Map<String, String>> = files.read(RETROS, object : TypeReference<Map<String, Map<String, String>>>() {}) { emptyMap() }

    private companion object {
        const val RETROS = "retros.json"
        const val ROLE = "You write one part of a team's delivery retro from a week of GitHub pull requests. Be short and concrete; use only the facts given."
        /**
         * A linked map, so its keys, and with them the default parts and the names listed in the
         * error, keep this order.
         */
        val PARTS = linkedMapOf(
            "wins" to "What went well: the work that was delivered.",
            "delays" to "What slowed delivery: pull requests open long or closed unmerged.",
            "next" to "What to try next week.",
        )
    }
}
