/*
 * Keeps each project's use cases as a list of names in use-cases/project.json, the file
 * WebExplores also reads for coverage. chat asks the model and returns its proposals without
 * writing them. confirm appends the chosen ones and removes duplicates.
 */
package com.altatix.testpilot.usecase

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.request.*
import com.altatix.testpilot.ROLE
import com.altatix.testpilot.kept
import java.nio.file.Path

/** The use cases of each project, edited by hand or proposed by the AI and confirmed. */
class UseCases(dir: Path, private val models: () -> AiModels) {
    private val files = JsonFiles(dir)

    fun tree(project: String): List<String> = files.kept("use-cases/$project.json") ?: emptyList()

    fun edit(project: String, request: TestUseCaseEditRequest) = request.useCases.also { files.write("use-cases/$project.json", it) }

    /** The AI's answer and the use cases it proposes; none is kept until confirmed. */
    suspend fun chat(project: String, request: TestUseCaseChatRequest): Map<String, Any> {
        val reply = ask("Propose use cases of the app to test, one a line, as asked.\nKnown:\n${tree(project).joinToString("\n")}\nAsked: ${request.message}")
        // Proposed are the trimmed, non-empty lines of the reply that aren't already known.
        return mapOf("reply" to reply, "proposed" to reply.lines().map { it.trim() }.filter { it.isNotEmpty() && it !in tree(project) })
    }

    fun confirm(project: String, request: TestUseCaseConfirmRequest) =
        edit(project, TestUseCaseEditRequest((tree(project) + request.useCases).distinct()))

    suspend fun plan(project: String): Map<String, List<String>> =
        mapOf("plan" to ask("Plan end-to-end tests covering these use cases, one step a line.\n${tree(project).joinToString("\n")}").lines().filter { it.isNotBlank() })

    private suspend fun ask(question: String) = models().ask(ROLE, question).text
}
