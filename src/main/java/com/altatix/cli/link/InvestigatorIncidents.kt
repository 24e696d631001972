package com.altatix.cli.link

import com.altatix.investigator.InvestigatorManager
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.incident.QuizIncident
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * [IncidentSource] read off Investigator: decided investigations with a confirmed suspect, a
 * located root cause and a reported symptom.
 */
class InvestigatorIncidents(
    private val investigator: () -> InvestigatorManager
) : IncidentSource {

    override suspend fun confirmed(root: String): List<QuizIncident> {
        val found = mutableListOf<QuizIncident>()
        var page = 0
        // At most MAX_PAGES pages are read; investigations past page 9 are never returned, even
        // while hasMore holds.
        while (page < MAX_PAGES) {
            val listed = investigator().list(root, page)
            // Only investigations with at least one decision are fetched in full.
            for (summary in listed.items.filter { it.decided > 0 }) {
                // One brief that fails to load must not cost the ones listed after it.
                val investigation = runCatching { investigator().get(root, summary.id) }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .getOrNull() ?: continue
                // Each skip below drops the investigation silently: it needs a confirmed suspect
                // and a root cause with both file and line.
                if (investigation.review.suspects.values.none { it.verdict == "confirmed" }) continue
                val cause = investigation.analysis.rootCause ?: continue
                val file = cause.file ?: continue
                val line = cause.line ?: continue
                // Investigations without reported text have no symptom to show.
                val symptom =
                    investigation.evidence.firstOrNull { it.kind == "reported" }?.text ?: continue
                found += QuizIncident(
                    id = investigation.id,
                    title = investigation.analysis.title,
                    symptom = symptom,
                    rootCause = cause.statement,
                    file = file,
                    line = line,
                    settledAt = investigation.createdAt
                )
            }
            if (!listed.hasMore) return found
            page++
        }
        // Reached only when every capped page reported more, so the list is partial.
        return found
    }

    private companion object {
        /** The most list pages read, from the front. */
        const val MAX_PAGES = 10
    }
}
