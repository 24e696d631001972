/*
 * Defines the data of a quiz: the questions a learner sees, the keys kept apart from them, the
 * answers given, and the scores and stats counted from those answers. A Quiz carries only
 * questions and given answers, while KeptQuiz holds it together with a key and an explanation per
 * question id, so the right answer can be withheld until the question is answered.
 */
package com.altatix.quiz

/** A learner's answer: the field the question's kind asks for is set. */
data class Answer(val choice: Int? = null, val line: Int? = null, val order: List<Int>? = null, val code: String? = null)

/**
 * One question. [kind] is choice (pick one of [choices]), line (a line of [code], counted from
 * [firstLine]), order (the indices of [choices] in the right order) or code (type a name).
 */
data class Question(
    val id: String,
    val kind: String,
    val track: String,
    val topic: String,
    val prompt: String,
    val file: String? = null,
    val code: String? = null,
    val firstLine: Int? = null,
    val choices: List<String> = emptyList(),
)

/** The right answer of a question, told only once it is answered; [fact] says it in words. */
data class Key(val choice: Int? = null, val line: Int? = null, val order: List<Int>? = null, val code: String? = null, val fact: String = "")

/**
 * Whether the answer was right is judged once, when it is given, and stored, so later scores only
 * count these flags.
 */
data class Given(val questionId: String, val answer: Answer, val correct: Boolean)

data class Quiz(
    val id: String,
    val path: String,
    val folder: Boolean,
    val createdAt: String,
    val questions: List<Question>,
    val given: List<Given> = emptyList(),
    val finishedAt: String? = null,
) {
    val score: Int get() = given.count { it.correct }
}

/**
 * What answering one question returns: the key and its explanation, plus the quiz's running score
 * and whether this answer finished it.
 */
data class AnswerResult(
    val correct: Boolean,
    val expected: Key,
    val explanation: String,
    val score: Int,
    val answered: Int,
    val total: Int,
    val finished: Boolean,
)

/** The state of preparing a quiz in the background, as the live socket tells it. */
data class QuizProgress(val status: String, val path: String = "", val done: Int = 0, val total: Int = 0, val error: String? = null)

data class QuizResult(val id: String, val path: String, val score: Int, val answered: Int, val total: Int, val createdAt: String, val finishedAt: String?)

data class Score(val correct: Int, val answered: Int) {
    /**
     * Whole percent, rounded down by integer division: 2 of 3 gives 66, and no answers gives 0
     * rather than dividing by zero.
     */
    val percent: Int get() = if (answered == 0) 0 else correct * 100 / answered
}

/**
 * byKind and byTrack split the same given answers by the kind and by the track of their questions.
 */
data class QuizStats(val quizzes: Int, val finished: Int, val score: Score, val byKind: Map<String, Score>, val byTrack: Map<String, Score>)

data class QuizTopic(val name: String, val file: String, val declarations: Int)

/** What is kept of a quiz: the quiz as shown, its keys and explanations. */
internal data class KeptQuiz(val quiz: Quiz, val keys: Map<String, Key>, val explanations: Map<String, String>)
