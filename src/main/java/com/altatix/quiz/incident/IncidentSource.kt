package com.altatix.quiz.incident

/** A settled incident of the folder: what was seen, and the line where its cause was confirmed. */
data class QuizIncident(
    val id: String,
    val title: String,
    val symptom: String,
    val rootCause: String,
    val file: String,
    val line: Int,
    val settledAt: String,
)

/** Where the quiz finds the incidents of a folder whose root cause was confirmed. */
interface IncidentSource {
    suspend fun confirmed(root: String): List<QuizIncident>
}
