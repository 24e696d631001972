/*
 * Answers a question about the program's own features by asking the model with a fixed catalogue
 * of features in its instructions. It then returns the model's text together with the catalogue
 * entries whose titles that text mentions. The page the question came from, when given, is put in
 * front of the question as context.
 */
package com.altatix.guide

import com.altatix.ai.AiModels

/** A question about how to do something in WTFCode, asked from [page] of the web UI when known. */
data class GuideRequest(val question: String = "", val page: String? = null)

/** One feature the guide can point to. */
data class Feature(val id: String, val title: String, val description: String)

/** The guide's answer and the features it names. */
data class GuideAnswer(val answer: String, val features: List<Feature>)

/** Answers questions about the program's own features through the model of [models]. */
class FeatureGuide(private val models: () -> AiModels) {
    /**
     * The catalogue sent to the model and matched against its answer. Titles must stay distinct
     * words, since matching is by title text.
     */
    val features: List<Feature> = listOf(
        Feature("map", "Map", "The folder's call graph, layers and modules, to see how the code is laid out."),
        Feature("search", "Search", "Finds the pieces of code that best match some words."),
        Feature("explainer", "Explainer", "Writes pages and scenes that explain a part of the code."),
        Feature("assistant", "Assistant", "Chats about the code with the chosen model, with attached documents."),
        Feature("agents", "Coding agents", "Drives coding-agent CLIs on the folder and replays their sessions."),
        Feature("review", "Review", "Reviews Git changes and finds bugs, with questions to ask of a change."),
        Feature("run", "Run and debug", "Runs, debugs and traces the folder's programs and tests."),
        Feature("tests", "Test pilot", "Explores a web app or API and writes tests for it."),
        Feature("usage", "Usage", "Shows the tokens and failures of each AI agent."),
    )

    suspend fun answer(request: GuideRequest): GuideAnswer {
        // Each feature becomes one line: "- Title (id): description".
        val catalogue = features.joinToString("\n") { "- ${it.title} (${it.id}): ${it.description}" }
        val instructions = "You guide users of WTFCode. Answer with the features below, naming each by its title.\n$catalogue"
        // A null page leaves the question as asked; a blank question is still sent.
        val question = request.page?.let { "On the page $it: ${request.question}" } ?: request.question
        // models() is called on every answer, so the model in use can change between questions.
        val text = models().ask(instructions, question).text
        // A title counts when it appears anywhere in the answer, ignoring case. "search" in a
        // sentence selects Search, while "Run and debug" needs all three words in sequence.
        // Features keep catalogue order.
        return GuideAnswer(text, features.filter { text.contains(it.title, ignoreCase = true) })
    }
}
