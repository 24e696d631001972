/*
 * Reports what this machine lacks before tests can run and installs the one thing the app can
 * install itself, the Maestro CLI. BrowserSetup looks for Chromium, chromedriver and
 * @playwright/test; SetupCheck turns those lookups into Need entries, optionally dropping the one
 * the chosen web engine does not use. Every call re-checks the machine, so a result always
 * reflects the disk as it is now.
 */
package com.altatix.findbugs.setup

import com.altatix.automator.spec.SpecRuntime
import com.altatix.cli.AppDirs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.WebEngine
import com.altatix.mobilepilot.InstallProgress
import com.altatix.mobilepilot.MaestroInstall
import java.nio.file.Files
import java.nio.file.Path

/** One thing tests need on this machine: whether it is there, and whether the app can fetch it. */
data class Need(val id: String, val name: String, val ready: Boolean, val installable: Boolean, val how: String? = null)

/** The browser side of tests: Chromium, the chromedriver Maestro drives it with, and @playwright/test. */
class BrowserSetup(private val data: Path, private val distribution: Path?) {
    fun chrome(): Path? = SpecRuntime.chrome()

    /**
     * Looks in order: the app's own chromedriver under data, then one beside the Maestro
     * distribution, then each PATH directory; the first executable wins.
     */
    fun chromedriver(): Path? = sequenceOf(data.resolve("chromedriver/chromedriver"), distribution?.resolveSibling("chromedriver"))
        .filterNotNull().firstOrNull(Files::isExecutable)
        ?: System.getenv("PATH").orEmpty().split(':').filter(String::isNotEmpty).map { Path.of(it, "chromedriver") }.firstOrNull(Files::isExecutable)

    fun playwright(): Boolean = SpecRuntime(AppDirs.bundledPlaywrightTest()).cli != null
}

/** What this machine lacks before tests can run, and the installs the app can make itself. */
class SetupCheck(private val browser: BrowserSetup, private val maestro: MaestroInstall) {
    /**
     * Only Maestro is marked installable; the others come with a hint for the person instead.
     */
    fun needs(): List<Need> = listOf(
        Need("chrome", "Chromium or Chrome", browser.chrome() != null, false, "Install chromium with the system's package manager."),
        Need("playwright", "@playwright/test", browser.playwright(), false, "npm install @playwright/test in a folder and set WTFCODE_PLAYWRIGHT_TEST to it."),
        Need("maestro", "Maestro CLI", maestro.distribution != null, true),
        Need("chromedriver", "chromedriver", browser.chromedriver() != null, false, "Install chromium-driver with the system's package manager."),
    )

    /** What tests written for [web] need: Playwright specs need no chromedriver, Maestro flows no @playwright/test. */
    fun needs(web: WebEngine): List<Need> = needs().filter { it.id != if (web == WebEngine.MAESTRO) "playwright" else "chromedriver" }

    /**
     * Installs with the full check, then answers with the list filtered for web.
     */
    suspend fun install(id: String, web: WebEngine, progress: (InstallProgress) -> Unit): List<Need> = install(id, progress).let { needs(web) }

    /** The need named [id]; an unknown one is refused before anything starts. */
    fun check(id: String): Need = needs().firstOrNull { it.id == id }
        ?: throw FindBugsException(400, "Unknown need $id: the needs are ${needs().joinToString { it.id }}.")

    /** Installs the need [id] and gives back every need as it is now. */
    suspend fun install(id: String, progress: (InstallProgress) -> Unit): List<Need> {
        val need = check(id)
        // A need that is already ready is left alone, and the current needs are returned.
        if (!need.ready) {
            if (!need.installable) throw FindBugsException(409, "${need.name} cannot be installed from here. ${need.how}")
            // maestro.install is the only installer, which holds because Maestro is the only
            // installable need.
            maestro.install(progress)
        }
        // Re-checked after the install, so the Maestro entry shows the new state.
        return needs()
    }
}
