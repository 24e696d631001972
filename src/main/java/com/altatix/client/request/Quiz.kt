package com.altatix.client.request

/** POST /api/quiz/start and /api/quiz/prepare; a [retake] id starts that quiz over. */
data class QuizStartRequest(
    val path: String = "",
    val folder: Boolean = false,
    val length: Int = 10,
    val seed: Long? = null,
    val topics: List<String> = emptyList(),
    val tracks: List<String> = emptyList(),
    val retake: String? = null,
)

/** POST /api/quiz/answer: one of choice, line, order or code, as the question's kind asks. */
data class QuizAnswerRequest(
    val quizId: String = "",
    val questionId: String = "",
    val choice: Int? = null,
    val line: Int? = null,
    val order: List<Int>? = null,
    val code: String? = null,
)
