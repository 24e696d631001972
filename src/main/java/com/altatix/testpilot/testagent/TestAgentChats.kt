package com.altatix.testpilot.testagent

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.automator.spec.SpecEvent
import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.response.TestChatMessage
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.kept
import com.altatix.testpilot.newId
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Test chats: the AI writes a Playwright test from what the person says, [runner] runs it against
 * the project's app, and a confirmed test is kept as a test case through [keep].
 */
class TestAgentChats(
    dir: Path,
    private val project: suspend (String) -> TestProjectResponse,
    private val web: suspend (String) -> String,
    private val access: suspend (String, String) -> TestAccess,
    private val contents: suspend (List<MediaAttachment>) -> List<Content>,
    private val runner: SpecChatRunner,
    private val keep: suspend (String, TestCaseRequest) -> String,
    private val models: () -> AiModels,
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(dir)
    private val chats = ConcurrentHashMap<String, MutableStateFlow<TestChatResponse>>()
    private val jobs = ConcurrentHashMap<String, Job>()

    suspend fun start(project: String, request: TestChatStartRequest): TestChatResponse {
        val origin = web(project(project).id).ifBlank { throw TestPilotException(409, "Set the app's address in Set up first.") }
        val chat = TestChatResponse(newId(), project, origin, emptyList())
        chats[chat.id] = MutableStateFlow(chat)
        return turn(chat.id, request.message, request.files)
    }

    fun get(id: String): TestChatResponse = state(id).value

    suspend fun say(id: String, request: TestChatMessageRequest) = turn(id, request.message, request.files)

    /** Keeps the chat's test as a test case. */
    suspend fun confirm(id: String, request: TestChatConfirmRequest): TestChatResponse {
        val chat = get(id)
        return update(chat.copy(case = keep(chat.project, TestCaseRequest(request.name, chat.origin, plan = chat.messages.filter { it.role == "user" }.map { it.text }, spec = chat.spec))))
    }

    fun rerun(id: String): TestChatResponse {
        val chat = get(id)
        jobs[id] = scope.launch {
            var run = TestRunResponse(newId(), id, "running", System.currentTimeMillis())
            try {
                runner.run(id, access(chat.project, chat.origin), chat.spec, Path.of(project(chat.project).root)).collect { event ->
                    run = when (event) {
                        is SpecEvent.Step -> run.copy(steps = run.steps + "${event.status} ${event.title}")
                        is SpecEvent.Picture -> run.copy(pictures = run.pictures + event.path)
                        is SpecEvent.Done -> run.copy(state = if (event.passed) "passed" else "failed", error = event.error, tally = event.tally)
                        is SpecEvent.Output -> run
                    }
                    update(get(id).copy(run = run))
                }
            } finally {
                update(get(id).copy(run = run.copy(state = run.state.replace("running", "stopped"), endedAt = System.currentTimeMillis())))
            }
        }
        return chat
    }

    /** Asks the AI to mend the test after a failed run, and runs it again. */
    suspend fun fix(id: String) = turn(id, "The test failed: ${get(id).run?.error ?: "it did not pass"}. Fix it.", emptyList())

    fun watching(id: String, request: TestChatWatchRequest) = update(get(id).copy(watching = request.watching))

    fun stop(id: String) = jobs[id]?.cancel()

    fun close(id: String) {
        stop(id)
        chats.remove(id)
    }

    fun watch(id: String): Flow<TestChatResponse> = state(id)

    private suspend fun turn(id: String, message: String, attached: List<MediaAttachment>): TestChatResponse {
        val chat = get(id)
        val asked = "Write Playwright test blocks (test and expect are imported, baseURL is set to the app) for what is asked. " +
            "Answer with code only.\nThe test so far:\n${chat.spec}\nAsked: $message"
        val answer = models().run(listOf(SystemMessage.from(ROLE), UserMessage.from(listOf<Content>(TextContent.from(asked)) + contents(attached)))).text
        val spec = answer.substringAfter("```").let { if ("```" in it) it.substringAfter('\n').substringBefore("```") else it }
        update(chat.copy(messages = chat.messages + TestChatMessage("user", message) + TestChatMessage("assistant", answer), spec = spec))
        return rerun(id)
    }

    private fun state(id: String) = chats[id] ?: files.kept<TestChatResponse>("chats/${id.replace("/", "")}.json")?.let { chats.getOrPut(id) { MutableStateFlow(it) } }
        ?: throw TestPilotException(404, "There is no test chat $id.")

    private fun update(chat: TestChatResponse) = chat.also {
        files.write("chats/${it.id}.json", it)
        chats[it.id]?.value = it
    }

    private companion object {
        const val ROLE = "You write end-to-end tests of a web app with Playwright, with the person who tests it."
    }
}
