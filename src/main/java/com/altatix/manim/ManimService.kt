/*
 * Manages ManimGL for the app. Settings and chats are JSON files under dir, read and written
 * through JsonFiles, and each render's output sits in a videos/<job> folder. The probe result is
 * cached in report until a refresh, a settings save or an install asks for a fresh one. The Python
 * comes from the saved setting, then the WTFCODE_MANIM_PYTHON variable, then python3.
 */
package com.altatix.manim

import com.altatix.assistant.JsonFiles
import com.altatix.compiler.runLines
import com.altatix.manim.environment.ProbeReport
import com.altatix.manim.environment.probe
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.type.TypeReference

/** [python] runs ManimGL (unset: WTFCODE_MANIM_PYTHON, then python3); [quality] is low, medium or high. */
data class ManimSettings(val python: String? = null, val quality: String = "low", val timeoutSeconds: Int = 120)

data class InstallLine(val text: String)

/** One scene rendered in a chat: its script, and the video job once it rendered. */
data class ManimTurn(val job: String, val scene: String, val script: String, val status: String, val error: String?, val at: String)

data class ManimChat(val id: String, val title: String, val createdAt: String, val updatedAt: String, val turns: List<ManimTurn>)

data class ManimVideo(val chat: String, val title: String, val updatedAt: String, val job: String?, val status: String?)

/**
 * ManimGL on this machine: finding it, installing it with pip, and rendering scenes into videos
 * kept per chat under the data folder. Each render runs in its own folder with a time limit.
 */
class ManimService(private val dir: Path) {
    private val files = JsonFiles(dir)
    /**
     * This is volatile, so a report cached by one thread is seen by others; null means the next
     * status call probes again.
     */
    @Volatile private var report: ProbeReport? = null

    val settings = Settings()
    val chats = Chats()

    /**
     * The text is rebuilt on each read, so it always shows the time limit currently saved.
     */
    val sandboxName: String get() = "its own folder, stopped after ${settings.get().timeoutSeconds} s"

    /**
     * Without refresh the cached report is returned as is; the probe runs its commands in the work
     * folder.
     */
    suspend fun status(refresh: Boolean): ProbeReport =
        report?.takeIf { !refresh } ?: probe(pythons(), dir.resolve("work")).also { report = it }

    /** pip installs ManimGL into the chosen Python, each line told as it comes; then the machine is probed again. */
    suspend fun install(line: suspend (InstallLine) -> Unit): ProbeReport {
        Files.createDirectories(dir)
        // Only the first candidate is installed into, which is the saved Python whenever one is
        // set.
        val python = pythons().first()
        // Each output line reaches the callback as it is read, and the call suspends until pip
        // exits.
        val exit = runLines(listOf(python, "-m", "pip", "install", "manimgl"), dir) { line(InstallLine(it)) }
        if (exit != 0) throw ManimException(502, "pip could not install ManimGL (exit code $exit).")
        // Probing again lets the returned report show whether the install worked.
        return status(true)
    }

    /**
     * There is one entry per chat, taken from its last turn, so a chat without turns has a null
     * job and status. The entries are sorted by updatedAt as text, newest first.
     */
    fun videos(): List<ManimVideo> = chats.all().map { chat ->
        val last = chat.turns.lastOrNull()
        ManimVideo(chat.id, chat.title, chat.updatedAt, last?.job, last?.status)
    }.sortedByDescending { it.updatedAt }

    fun delete(id: String) {
        // state throws 404 for an unknown or malformed id before anything is deleted.
        val chat = chats.state(id)
        // Every turn's video folder is removed before the chat file itself.
        chat.turns.forEach { dir.resolve("videos/${it.job}").toFile().deleteRecursively() }
        files.delete("chats/$id.json")
    }

    /** The rendered file of [job]: the video, or the still made where ffmpeg is missing. */
    fun file(job: String): Path? {
        // Only a job that matches ID is resolved, so the text cannot name a path outside videos/.
        if (!job.matches(ID)) return null
        // The mp4 is preferred when both files exist; null when neither does.
        return listOf("video.mp4", "video.png").map { dir.resolve("videos/$job/$it") }.firstOrNull { Files.isRegularFile(it) }
    }

    /**
     * Blank values are skipped, and python3 is always the last candidate.
     */
    private fun pythons() = listOfNotNull(settings.get().python?.takeIf { it.isNotBlank() }, System.getenv("WTFCODE_MANIM_PYTHON")?.takeIf { it.isNotBlank() }, "python3")

    inner class Settings {
        // A missing settings file yields the defaults.
        fun get(): ManimSettings = files.read("settings.json", object : TypeReference<ManimSettings>() {}) { ManimSettings() }

        fun save(settings: ManimSettings): ManimSettings {
            if (settings.quality !in setOf("low", "medium", "high")) throw ManimException(400, "Quality is low, medium or high.")
            if (settings.timeoutSeconds !in 10..1800) throw ManimException(400, "The time limit is 10 to 1800 seconds.")
            files.write("settings.json", settings)
            // The cached probe is cleared, since the Python to use may have changed.
            report = null
            return settings
        }
    }

    inner class Chats {
        /**
         * An id that does not match ID, or a chat file that is missing, both end in 404; a path is
         * built only from a valid id.
         */
        fun state(id: String): ManimChat =
            (if (id.matches(ID)) files.read("chats/$id.json", object : TypeReference<ManimChat?>() {}) { null } else null)
                ?: throw ManimException(404, "There is no such chat.")

        /**
         * Each file name without .json is read through state, which throws for a name that does
         * not match ID.
         */
        internal fun all(): List<ManimChat> = files.list("chats").map { state(it.removeSuffix(".json")) }
    }

    private companion object {
        /**
         * This is 36 characters of lowercase hex digits and dashes, the shape of a UUID string.
         */
        val ID = Regex("[0-9a-f-]{36}")
    }
}
