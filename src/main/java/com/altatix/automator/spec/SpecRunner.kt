/*
 * Runs one Playwright spec as a node child process and reports it as a cold flow of SpecEvents on
 * the IO dispatcher. run writes a config into the output folder and emits the combined console
 * output line by line. After the process ends, it reads the JSON report for steps, PNG attachments
 * and the first failure, and it always finishes with Done. SpecRuntime supplies the CLI and the
 * browser path; when either is missing, Done is the only event.
 */
package com.altatix.automator.spec

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import tools.jackson.databind.JsonNode

/** A Playwright spec to run: the spec file, the folder it runs in, where its output goes and the kept sign-in it starts from. */
data class SpecRun(val spec: Path, val cwd: Path, val output: Path, val timeoutSeconds: Long = 600, val storageState: Path? = null)

/** What a spec run tells while it goes; [Done] comes last. */
sealed interface SpecEvent {
    data class Output(val text: String) : SpecEvent

    data class Step(val title: String, val status: String, val error: String? = null) : SpecEvent

    data class Picture(val path: String) : SpecEvent

    data class Done(val passed: Boolean, val exitCode: Int?, val error: String? = null, val tally: String? = null) : SpecEvent
}

/** Where @playwright/test is installed (the folder holding its node_modules) and the Chromium it drives. */
class SpecRuntime(val dir: Path?) {
    /**
     * Null when dir is null or the CLI file is absent, which run reports as not installed.
     */
    val cli: Path? get() = dir?.resolve("node_modules/@playwright/test/cli.js")?.takeIf(Files::isRegularFile)

    /**
     * chrome takes a non-blank WTFCODE_CHROME as it stands, without checking the path. Otherwise
     * it tries each name in turn across every PATH folder, so chromium anywhere on PATH wins over
     * google-chrome.
     */
    companion object {
        /** This machine's Chromium or Chrome: Playwright drives it instead of downloading its own. */
        fun chrome(env: Map<String, String> = System.getenv()): Path? =
            env["WTFCODE_CHROME"]?.takeIf { it.isNotBlank() }?.let(Path::of)
                ?: listOf("chromium", "chromium-browser", "google-chrome", "google-chrome-stable").firstNotNullOfOrNull { name ->
                    env["PATH"].orEmpty().split(':').map { Path.of(it, name) }.firstOrNull(Files::isExecutable)
                }
    }
}

/** Runs Playwright specs with node and @playwright/test against this machine's Chromium, read back from its JSON report. */
class SpecRunner(private val runtime: SpecRuntime) {
    fun run(spec: SpecRun): Flow<SpecEvent> = flow {
        val cli = runtime.cli
        val chrome = SpecRuntime.chrome()
        if (cli == null || chrome == null) {
            emit(SpecEvent.Done(false, null, if (cli == null) "@playwright/test is not installed: set WTFCODE_PLAYWRIGHT_TEST to the folder holding its node_modules." else "No Chromium or Chrome is installed on this machine."))
            return@flow
        }
        Files.createDirectories(spec.output)
        val report = spec.output.resolve("report.json")
        // The .cjs ending keeps the config a CommonJS module, whatever package type the spec's
        // folder declares.
        val config = spec.output.resolve("playwright.config.cjs")
        // Written as JSON values inside a CommonJS module, so no path needs escaping by hand.
        Files.writeString(config, "module.exports = " + Json.write(mapOf(
            "testDir" to spec.spec.parent.toString(),
            "testMatch" to "**/" + spec.spec.fileName,
            "outputDir" to spec.output.resolve("results").toString(),
            "timeout" to 60_000,
            "workers" to 1,
            "reporter" to listOf(listOf("line"), listOf("json", mapOf("outputFile" to report.toString()))),
            "use" to mapOf("headless" to true, "screenshot" to "on", "launchOptions" to mapOf("executablePath" to chrome.toString(), "args" to listOf("--no-sandbox")),
                "storageState" to spec.storageState?.toString()).filterValues { it != null },
        )) + ";\n")
        // Stderr is merged into stdout, so one reader sees all output in order. runtime.dir cannot
        // be null here, because cli was found under it. NODE_PATH lets the spec import
        // @playwright/test from that folder, and skipping the download keeps Playwright on the
        // Chromium found above.
        val process = ProcessBuilder("node", cli.toString(), "test", "--config", config.toString())
            .directory(spec.cwd.toFile()).redirectErrorStream(true)
            .also { it.environment() += mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1", "NODE_PATH" to runtime.dir!!.resolve("node_modules").toString(), "CI" to "1") }
            .start()
        // The wait starts only once the output stream ends, and exited is false when node is still
        // running timeoutSeconds after that.
        val exited = coroutineScope {
            // A stop cancels this flow while the read blocks: ending node and its browsers ends the read.
            val stop = launch { try { awaitCancellation() } finally { process.descendants().forEach { it.destroy() }; process.destroy() } }
            process.inputStream.bufferedReader().useLines { lines -> lines.forEach { emit(SpecEvent.Output(it + "\n")) } }
            process.waitFor(spec.timeoutSeconds, TimeUnit.SECONDS).also { stop.cancel() }
        }
        // A run that times out is killed and has no exit code.
        if (!exited) process.destroyForcibly()
        val results = if (Files.isRegularFile(report)) Json.mapper.readTree(report.toFile()) else null
        var failed: String? = null
        // Steps and pictures are emitted for every result of every test, while failed keeps only
        // the first error message found.
        results?.let { tests(it.path("suites")) }.orEmpty().forEach { result ->
            for (step in result.path("steps")) emit(SpecEvent.Step(step.path("title").asString(""), if (step.has("error")) "FAILED" else "COMPLETED", plain(step.path("error").path("message").asString(null))))
            result.path("attachments").filter { it.path("path").asString("").endsWith(".png") }.forEach { emit(SpecEvent.Picture(it.path("path").asString())) }
            failed = failed ?: plain(result.path("error").path("message").asString(null))
        }
        val stats = results?.path("stats")
        // For example, expected 3 and unexpected 1 give "3 passed, 1 failed"; other counts are
        // left out.
        val tally = stats?.let { "${it.path("expected").asInt()} passed, ${it.path("unexpected").asInt()} failed" }
        val code = if (exited) process.exitValue() else null
        // passed means exit code 0. A missing report still ends in Done, with no steps and no
        // tally.
        emit(SpecEvent.Done(code == 0, code, if (exited) failed else "The spec ran past ${spec.timeoutSeconds} s and was stopped.", tally))
    }.flowOn(Dispatchers.IO)

    // Playwright colours its messages for a terminal; a report is read elsewhere.
    private fun plain(message: String?): String? = message?.replace(Regex("\u001B\\[[0-9;]*m"), "")

    // Every test result of the report, through nested suites.
    private fun tests(suites: JsonNode): List<JsonNode> = suites.flatMap { suite ->
        suite.path("specs").flatMap { it.path("tests") }.flatMap { it.path("results") } + tests(suite.path("suites"))
    }
}
