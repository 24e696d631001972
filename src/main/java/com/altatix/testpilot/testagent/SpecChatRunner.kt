package com.altatix.testpilot.testagent

import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.runIn
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Runs a chat's test, keeping its pictures, and shows the chat's app on a live screen. */
class SpecChatRunner(private val dir: Path, private val spec: (SpecRun) -> Flow<SpecEvent>) {
    private val origins = ConcurrentHashMap<String, String>()

    fun run(chat: String, access: TestAccess, blocks: String, cwd: Path): Flow<SpecEvent> {
        origins[chat] = access.origin
        return runIn(spec, dir.resolve(chat), access, blocks, cwd)
    }

    fun picture(chat: String, name: String): Path = dir.resolve(chat).resolve(name).normalize()
        .takeIf { it.startsWith(dir) && Files.isRegularFile(it) } ?: throw TestPilotException(404, "This chat has no picture $name.")

    /** The chat's app in a browser of its own, while it is watched. */
    fun screen(chat: String): Flow<ScreenFrame> = flow {
        val origin = origins[chat] ?: return@flow
        val browser = LiveBrowser()
        try {
            browser.open(origin, Viewport(1280, 800))
            browser.frames.collect { browser.page.value.let { page -> emit(ScreenFrame(page.url, page.width, page.height, it.jpeg)) } }
        } finally {
            browser.close()
        }
    }
}
