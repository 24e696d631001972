/*
 * Helpers shared by test runs: reading kept JSON records, writing a Playwright spec that reaches
 * the app through a TestAccess, running it with screenshots turned into numbered JPEGs, and
 * folding run events into a TestRunResponse. runIn writes the spec with specText, runs it through
 * the given runner, and rewrites each Picture event to its numbered file as it passes.
 */
package com.altatix.testpilot

import com.altatix.assistant.JsonFiles
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.Json
import com.altatix.client.response.TestRunResponse
import java.awt.image.BufferedImage
import java.nio.file.*
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tools.jackson.core.type.TypeReference

/** How a test reaches the app at [origin]: a kept sign-in (Playwright storage state), headers, and the runner that starts it. */
data class TestAccess(val origin: String, val storageState: String?, val headers: Map<String, String>, val runner: String?)

/**
 * read's fallback gives null, so kept yields null where read cannot.
 */
internal inline fun <reified T> JsonFiles.kept(name: String): T? = read(name, object : TypeReference<T?>() {}) { null }

/**
 * Entries that come back null are dropped.
 */
internal inline fun <reified T> JsonFiles.all(folder: String): List<T> = list(folder).mapNotNull { kept<T>("$folder/$it") }

internal const val ROLE = "You test web apps end to end, writing Playwright tests."

internal fun newId() = java.util.UUID.randomUUID().toString().take(8)

/** A spec file's text: the test [blocks], signed in through [access] and pointed at its origin. */
internal fun specText(access: TestAccess, blocks: String): String {
    // A null storageState is left out of test.use; headers go in even when empty.
    val use = mapOf("baseURL" to access.origin, "storageState" to access.storageState, "extraHTTPHeaders" to access.headers).filterValues { it != null }
    return "import { test, expect } from '@playwright/test';\ntest.use(${Json.write(use)});\n\n$blocks\n"
}

/** Runs [blocks] in [folder] through [spec]; its pictures are kept there as JPEG, 0.jpg, 1.jpg… */
internal fun runIn(spec: (SpecRun) -> Flow<SpecEvent>, folder: Path, access: TestAccess, blocks: String, cwd: Path): Flow<SpecEvent> {
    val file = Files.writeString(Files.createDirectories(folder).resolve("test.spec.ts"), specText(access, blocks))
    var shots = 0
    // Each Picture is renamed to the next number, the first being 0.jpg, and converted into folder
    // before the event moves on.
    return spec(SpecRun(file, cwd, folder.resolve("out"))).map { event ->
        if (event !is SpecEvent.Picture) event
        else SpecEvent.Picture("${shots++}.jpg").also { jpeg(Path.of(event.path), folder.resolve(it.path)) }
    }
}

// Playwright's screenshots are PNG; drawn on an opaque image, as JPEG has no alpha.
private fun jpeg(png: Path, to: Path) {
    val image = ImageIO.read(png.toFile())
    ImageIO.write(BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also { it.createGraphics().drawImage(image, 0, 0, null) }, "jpg", to.toFile())
}

/**
 * Steps are kept as "status title" lines; Output events leave the response as it was.
 */
internal fun TestRunResponse.after(event: SpecEvent) = when (event) {
    is SpecEvent.Step -> copy(steps = steps + "${event.status} ${event.title}")
    is SpecEvent.Picture -> copy(pictures = pictures + event.path)
    is SpecEvent.Done -> copy(state = if (event.passed) "passed" else "failed", error = event.error, tally = event.tally)
    is SpecEvent.Output -> this
}

/** An answer's code: the first fenced block, else the whole answer. */
internal fun code(answer: String) = answer.substringAfter("```").let { if ("```" in it) it.substringAfter('\n').substringBefore("```") else it }
