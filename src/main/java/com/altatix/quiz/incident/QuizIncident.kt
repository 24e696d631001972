/*
 * Gives the shape of a settled incident that becomes a line question on the incidents track, and
 * the source that lists those of a folder by its root path.
 */
package com.altatix.quiz.incident

/** A settled incident a quiz can ask about: what was seen, and the line that caused it. */
data class QuizIncident(
    val id: String,
    val title: String,
    val symptom: String,
    val rootCause: String,
    val file: String,
    val line: Int,
    val settledAt: Long,
)

/** Where settled incidents of a folder come from. */
interface IncidentSource {
    suspend fun confirmed(root: String): List<QuizIncident>
}
