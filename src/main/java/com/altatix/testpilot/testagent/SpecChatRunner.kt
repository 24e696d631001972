package com.altatix.testpilot.testagent

import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.Json
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Runs a chat's spec, keeping its pictures by name, and shows the chat's app on a live screen. */
class SpecChatRunner(private val dir: Path, private val spec: (SpecRun) -> Flow<SpecEvent>) {
    private val origins = ConcurrentHashMap<String, String>()

    fun run(chat: String, access: TestAccess, blocks: String, cwd: Path): Flow<SpecEvent> {
        origins[chat] = access.origin
        val folder = Files.createDirectories(dir.resolve(chat))
        val use = mapOf("baseURL" to access.origin, "storageState" to access.storageState, "extraHTTPHeaders" to access.headers).filterValues { it != null }
        val file = Files.writeString(folder.resolve("chat.spec.ts"), "import { test, expect } from '@playwright/test';\ntest.use(${Json.write(use)});\n\n$blocks\n")
        var shots = 0
        return spec(SpecRun(file, cwd, folder.resolve("out"))).map { event ->
            if (event !is SpecEvent.Picture) event
            else SpecEvent.Picture("${shots++}.png").also { Files.copy(Path.of(event.path), folder.resolve(it.path), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    fun picture(chat: String, name: String): Path = dir.resolve(chat).resolve(name).normalize()
        .takeIf { it.startsWith(dir) && Files.isRegularFile(it) } ?: throw TestPilotException(404, "This chat has no picture $name.")

    /** The chat's app in a browser of its own, for as long as it is watched. */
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
