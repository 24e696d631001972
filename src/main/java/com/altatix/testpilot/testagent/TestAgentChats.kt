/*
 * Chats live only in memory, one MutableStateFlow per chat id, until close removes them. Each turn
 * sends the model the current spec, the message and any attachments. It stores both messages and
 * the new spec, then rerun launches the spec through SpecChatRunner and copies each event's run
 * state into the chat. SpecChatRunner remembers each chat's origin so that screen can open its own
 * LiveBrowser there.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.AiModels
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.*
import com.altatix.client.request.*
import com.altatix.client.response.*
import com.altatix.testpilot.*
import dev.langchain4j.data.message.*
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** Test chats: the AI writes a Playwright test from what is said, [runner] runs it, [keep] keeps a confirmed one as a case. */
class TestAgentChats(
    private val project: suspend (String) -> TestProjectResponse,
    private val web: suspend (String) -> String,
    private val access: suspend (String, String) -> TestAccess,
    private val contents: suspend (List<MediaAttachment>) -> List<Content>,
    private val runner: SpecChatRunner,
    private val keep: suspend (String, TestCaseRequest) -> String,
    private val models: () -> AiModels,
    private val scope: CoroutineScope,
) {
    private val chats = ConcurrentHashMap<String, MutableStateFlow<TestChatResponse>>()
    private val jobs = ConcurrentHashMap<String, Job>()

    suspend fun start(project: String, request: TestChatStartRequest): TestChatResponse {
        // The project is read first, so an unknown one fails before a chat exists.
        val origin = web(project(project).id)
        val chat = TestChatResponse(newId(), project, origin, emptyList())
        chats[chat.id] = MutableStateFlow(chat)
        // Returns only after the first model answer, with its run already launched.
        return turn(chat.id, request.message, request.files)
    }

    fun get(id: String): TestChatResponse = state(id).value

    suspend fun say(id: String, request: TestChatMessageRequest) = turn(id, request.message, request.files)

    suspend fun confirm(id: String, request: TestChatConfirmRequest): TestChatResponse {
        val chat = get(id)
        // The plan is the text of the user's messages in order. The chat's case becomes what keep
        // returns.
        return update(chat.copy(case = keep(chat.project, TestCaseRequest(request.name, chat.origin, plan = chat.messages.filter { it.role == "user" }.map { it.text }, spec = chat.spec))))
    }

    fun rerun(id: String): TestChatResponse {
        val chat = get(id)
        // One job per chat id. A new run overwrites the entry, so stop reaches the latest.
        jobs[id] = scope.launch(start = CoroutineStart.ATOMIC) {
            var run = TestRunResponse(newId(), id, "running", System.currentTimeMillis())
            try {
                // Each event is written into the chat as it is now, read again through get(id), so
                // changes made meanwhile are kept.
                runner.run(id, access(chat.project, chat.origin), chat.spec, Path.of(project(chat.project).root))
                    .collect { run = run.after(it); update(get(id).copy(run = run)) }
            } finally {
                // A closed chat is gone by the time its cancelled run ends.
                chats[id]?.let { update(it.value.copy(run = run.copy(state = run.state.replace("running", "stopped"), endedAt = System.currentTimeMillis()))) }
            }
        }
        // Returns before the run has produced any event.
        return chat
    }

    /** Asks the AI to mend the test after a failed run, and runs it again. */
    suspend fun fix(id: String) = turn(id, "The test failed: ${get(id).run?.error ?: "it did not pass"}. Fix it.", emptyList())

    fun watching(id: String, request: TestChatWatchRequest) = update(get(id).copy(watching = request.watching))

    fun stop(id: String) = jobs[id]?.cancel()

    fun close(id: String) {
        // The run is cancelled before the chat goes, and its finally block then finds no chat to
        // write.
        stop(id)
        chats.remove(id)
    }

    fun watch(id: String): Flow<TestChatResponse> = state(id)

    private suspend fun turn(id: String, message: String, attached: List<MediaAttachment>): TestChatResponse {
        val chat = get(id)
        // The current spec goes into the prompt, so the answer builds on it.
        val asked = "Write Playwright test blocks (test and expect are imported, baseURL is set) for what is asked; code only.\nSo far:\n${chat.spec}\nAsked: $message"
        val answer = models().run(listOf(SystemMessage.from(ROLE), UserMessage.from(listOf<Content>(TextContent.from(asked)) + contents(attached)))).text
        // The user's message and the answer are appended, and the spec becomes code(answer).
        update(get(id).copy(messages = chat.messages + TestChatMessage("user", message) + TestChatMessage("assistant", answer), spec = code(answer)))
        return rerun(id)
    }

    private fun state(id: String) = chats[id] ?: throw TestPilotException(404, "There is no test chat $id.")

    // Does nothing for a closed chat.
    private fun update(chat: TestChatResponse) = chat.also { chats[it.id]?.value = it }
}

/** Runs a chat's test, keeping its pictures, and shows the chat's app on a live screen. */
class SpecChatRunner(private val dir: Path, private val spec: (SpecRun) -> Flow<SpecEvent>) {
    /**
     * The origin each chat last ran against, read by screen.
     */
    private val origins = ConcurrentHashMap<String, String>()

    fun run(chat: String, access: TestAccess, blocks: String, cwd: Path): Flow<SpecEvent> {
        origins[chat] = access.origin
        // A chat's run files are kept under dir/chat.
        return runIn(spec, dir.resolve(chat), access, blocks, cwd)
    }

    /**
     * Normalized, it must stay inside dir and be a regular file, or the answer is 404.
     */
    fun picture(chat: String, name: String): Path = dir.resolve(chat).resolve(name).normalize()
        .takeIf { it.startsWith(dir) && Files.isRegularFile(it) } ?: throw TestPilotException(404, "This chat has no picture $name.")

    /** The chat's app in a browser of its own, while it is watched. */
    fun screen(chat: String): Flow<ScreenFrame> = flow {
        // A chat that has never run gives an empty flow.
        val origin = origins[chat] ?: return@flow
        val browser = LiveBrowser()
        try {
            browser.open(origin, Viewport(1280, 800))
            // Each frame is sent with the page's current URL and size.
            browser.frames.collect { browser.page.value.let { page -> emit(ScreenFrame(page.url, page.width, page.height, it.jpeg)) } }
        } finally {
            // Runs when the watcher stops collecting, closing the browser.
            browser.close()
        }
    }
}
