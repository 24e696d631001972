/*
 * Runs narrated video demos through a fixed sequence, each step saving the demo's JSON record with
 * a new state: write or rewrite the script, arm it for the Chrome extension, take its recording,
 * fit scene moments to the take, voice each scene, then export a mixed mp4 or download a zip
 * around an HTML page. Every call goes through get, which rejects ids not shaped like create's
 * UUIDs, and media is served only once it exists as a regular file.
 */
package com.altatix.demo.video

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.DemoException
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.export.runFfmpeg
import com.altatix.speech.SpeechService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/**
 * Narrated video demos: a script of scenes, a take recorded by the Chrome extension, each scene
 * spoken at its moment and mixed into an mp4. Each demo is video/<id>.json with its media in
 * video/<id>/ under the folder's demo folder.
 */
class VideoDemos(
    private val folder: (Path) -> Path,
    private val root: () -> Path?,
    private val ffmpeg: suspend () -> Path,
    private val code: DemoCode,
    private val voice: VoiceCheck?,
    private val speech: SpeechService,
    private val recordings: ChromeFlows,
    private val models: () -> AiModels,
) {
    /**
     * Resolved afresh on each call, so a change of open folder takes effect at once; with none
     * open, every operation fails with 409.
     */
    private fun files() = JsonFiles(folder(root() ?: throw DemoException(409, "Open a folder to make video demos.")))

    private fun media(id: String): Path = files().dir.resolve("video").resolve(id)

    private fun save(demo: VideoDemoResponse) = demo.also { files().write("video/${it.id}.json", it) }

    /**
     * Each name found under video/ is read back through get, so a name failing the id pattern
     * makes list throw 404.
     */
    fun list(): List<VideoDemoResponse> = files().list("video").map { get(it.removeSuffix(".json")) }

    fun get(id: String): VideoDemoResponse {
        if (!ID.matches(id)) throw DemoException(404, "There is no video demo $id.")
        return files().read("video/$id.json", object : TypeReference<VideoDemoResponse>() {}) { throw DemoException(404, "There is no video demo $id.") }
    }

    fun create(create: VideoDemoCreate): VideoDemoResponse {
        if (create.title.isBlank()) throw DemoException(400, "A video demo needs a title.")
        return save(VideoDemoResponse(UUID.randomUUID().toString(), create.title, scenes(create.script)))
    }

    /**
     * Null edit fields keep the stored values; state, moments, voice and media are never changed
     * here.
     */
    fun edit(id: String, edit: VideoDemoEdit): VideoDemoResponse = get(id).let { save(it.copy(title = edit.title ?: it.title, scenes = edit.scenes ?: it.scenes)) }

    fun delete(id: String) {
        get(id)
        media(id).toFile().deleteRecursively()
        files().delete("video/$id.json")
    }

    /** Has the model rewrite the script as [note] asks, knowing the app's endpoints. */
    suspend fun rewrite(id: String, note: String): VideoDemoResponse {
        val demo = get(id)
        // At most 40 endpoints, one per line as method, path and file:line; a missing method
        // leaves a leading space.
        val endpoints = code.endpoints().take(40).joinToString("\n") { "${it.method ?: ""} ${it.path} (${it.file}:${it.line})" }
        val answer = models().ask(
            "You write the narration of a product demo video. Answer with the scenes only, one paragraph per scene, separated by blank lines.",
            "Title: ${demo.title}\n\nScript:\n${demo.scenes.joinToString("\n\n")}\n\nEndpoints of the app:\n$endpoints\n\nChange: $note",
        )
        // An answer that splits into no scenes keeps the old script rather than emptying it.
        return save(demo.copy(scenes = scenes(answer.text).ifEmpty { demo.scenes }))
    }

    /** Makes [id] the demo the Chrome extension records next. */
    fun arm(id: String): VideoDemoResponse {
        // Other armed demos go back to draft first, so at most one stays armed; the target is
        // re-read afterwards, so demoting it here does not undo the arm.
        list().filter { it.state == "armed" }.forEach { save(it.copy(state = "draft")) }
        return save(get(id).copy(state = "armed"))
    }

    /** The armed demo the extension shows while recording, or nothing. */
    fun waiting(): Any = runCatching { list() }.getOrDefault(emptyList()).firstOrNull { it.state == "armed" } ?: emptyMap<String, Any>()

    /** Takes the Chrome recording [recording] as the demo's video. */
    suspend fun take(id: String, recording: String): VideoDemoResponse {
        val demo = get(id)
        val dir = Files.createDirectories(media(id))
        Files.copy(recordings.video(recording), dir.resolve("take.webm"), StandardCopyOption.REPLACE_EXISTING)
        // Drops the take's audio and rounds each side down to an even size for yuv420p, so
        // 1281x721 becomes 1280x720.
        run(dir, "-i", "take.webm", "-an", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p", "video.mp4")
        run(dir, "-ss", "0", "-i", "video.mp4", "-frames:v", "1", "thumbnail.jpg")
        return save(demo.copy(state = "taken", recording = recording))
    }

    /** Spreads the scenes evenly over the take. */
    suspend fun refit(id: String): VideoDemoResponse {
        val demo = get(id)
        val binary = ffmpeg()
        // ffmpeg -i with no output names the input's length on stderr and exits 1; the static build has no ffprobe.
        val said = runInterruptible(Dispatchers.IO) {
            // Stderr is merged so the length is read from one stream; the exit code is not
            // checked.
            val process = ProcessBuilder(binary.toString(), "-i", video(id).toString()).redirectErrorStream(true).start()
            process.inputStream.bufferedReader().readText().also { process.waitFor() }
        }
        val (h, m, s) = Regex("Duration: (\\d+):(\\d+):([\\d.]+)").find(said)?.destructured
            ?: throw DemoException(500, "The take's length could not be read.")
        val seconds = h.toInt() * 3600 + m.toInt() * 60 + s.toDouble()
        // Equal slots, one per scene: Duration: 00:01:30.50 is 90.5 s, and 4 scenes give a 22625
        // ms step and moments 0, 22625, 45250, 67875; the coerce avoids dividing by zero.
        val step = (seconds * 1000 / demo.scenes.size.coerceAtLeast(1)).toLong()
        return save(demo.copy(atMs = demo.scenes.indices.map { it * step }, state = "fitted"))
    }

    /** Speaks each scene, to be played at [atMs] (the fitted moments when empty), and checks what was said. */
    suspend fun sayAt(id: String, atMs: List<Long>, voice: String?): VideoDemoResponse {
        val demo = get(id)
        val at = atMs.ifEmpty { demo.atMs }
        if (at.size != demo.scenes.size) throw DemoException(400, "Give one moment per scene (${demo.scenes.size}).")
        val audio = Files.createDirectories(media(id).resolve("audio"))
        val heard = demo.scenes.mapIndexed { i, scene ->
            val wav = speech.say(voice ?: demo.voice, scene).file
            // Clip i is kept as audio/i.wav, the name exportMp4, page and download use.
            Files.move(wav, audio.resolve("$i.wav"), StandardCopyOption.REPLACE_EXISTING)
            // this.voice is the VoiceCheck, not the voice name; without one, or when it is
            // unavailable, the entry is null, the same as for a clip that passed.
            this.voice?.takeIf { it.available }?.heard(scene, audio.resolve("$i.wav"))
        }
        return save(demo.copy(atMs = at, voice = voice ?: demo.voice, heard = heard, state = "voiced"))
    }

    /** Mixes each scene's speech into the take at its moment. */
    suspend fun exportMp4(id: String): VideoDemoResponse {
        val demo = get(id)
        if (demo.state != "voiced") throw DemoException(409, "Voice the demo before exporting it.")
        val inputs = demo.scenes.indices.flatMap { listOf("-i", "audio/$it.wav") }
        // Input 0 is the video, so clip i is input i+1; scene 1 at 22625 ms gives
        // [2]adelay=22625|22625[a1]; delaying both channels.
        val delays = demo.atMs.mapIndexed { i, ms -> "[${i + 1}]adelay=$ms|$ms[a$i];" }.joinToString("")
        // normalize=0 keeps each voice at full level instead of scaling by the input count; three
        // scenes give [a0][a1][a2]amix=inputs=3:normalize=0[a].
        val mix = demo.scenes.indices.joinToString("") { "[a$it]" } + "amix=inputs=${demo.scenes.size}:normalize=0[a]"
        Files.createDirectories(media(id).resolve("files"))
        // The video stream is copied without re-encoding, and the only audio is the mixed speech.
        run(media(id), *(listOf("-i", "video.mp4") + inputs + listOf("-filter_complex", delays + mix, "-map", "0:v", "-map", "[a]", "-c:v", "copy", "files/demo.mp4")).toTypedArray())
        return save(demo.copy(files = listOf("demo.mp4")))
    }

    /** The demo's page: the take with each scene's words shown as it is spoken. */
    fun page(id: String): String {
        val demo = get(id)
        val scenes = demo.scenes.mapIndexed { i, text -> mapOf("at" to demo.atMs.getOrElse(i) { 0L }, "text" to text, "audio" to "audio/$i.wav") }
        // The title is escaped and '</' in the scene JSON becomes '<\/', so scene text cannot end
        // the script element; the page shows the last scene whose moment playback has reached.
        return """<!doctype html><html><head><meta charset="utf-8"><title>${html(demo.title)}</title></head><body>
<h1>${html(demo.title)}</h1><video id="v" src="video.mp4" controls></video><p id="say"></p>
<script>const scenes = ${com.altatix.client.Json.write(scenes).replace("</", "<\\/")};
const v = document.getElementById('v'), say = document.getElementById('say');
v.addEventListener('timeupdate', () => { const s = scenes.filter(s => s.at <= v.currentTime * 1000).pop(); say.textContent = s ? s.text : ''; });</script>
</body></html>"""
    }

    fun video(id: String): Path = existing(id, "video.mp4")

    /**
     * A non-numeric scene becomes -1, which names no clip, so the lookup gives 404.
     */
    fun audio(id: String, scene: String): Path = existing(id, "audio/${scene.toIntOrNull() ?: -1}.wav")

    fun thumbnail(id: String): Path = existing(id, "thumbnail.jpg")

    /**
     * Only names that exportMp4 recorded in the demo's files list are served.
     */
    fun file(id: String, name: String): Path = name.takeIf { it in get(id).files }?.let { existing(id, "files/$it") }
        ?: throw DemoException(404, "Video demo $id has no file $name.")

    /** A zip of the page with its video and audio. */
    suspend fun download(id: String): Path = runInterruptible(Dispatchers.IO) {
        val dir = media(id)
        val zip = dir.resolve("download.zip")
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("index.html"))
            out.write(page(id).toByteArray())
            (listOf("video.mp4") + get(id).scenes.indices.map { "audio/$it.wav" }).forEach { name ->
                out.putNextEntry(ZipEntry(name))
                // Every entry must already exist, so a demo not yet taken or voiced fails with
                // 404.
                Files.copy(existing(id, name), out)
            }
        }
        zip
    }

    private fun existing(id: String, name: String): Path {
        get(id)
        return media(id).resolve(name).takeIf(Files::isRegularFile) ?: throw DemoException(404, "Video demo $id has no $name yet.")
    }

    private suspend fun run(dir: Path, vararg args: String) = runFfmpeg(ffmpeg(), dir, *args)

    /**
     * Scenes are paragraphs split at lines that are blank or only whitespace, trimmed, with empty
     * ones dropped.
     */
    private fun scenes(script: String) = script.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }

    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        private val ID = Regex("[0-9a-f-]{36}")

        // Each run of non-alphanumeric characters becomes one '-', trimmed at the ends: "My App:
        // v2!" gives My-App-v2.zip, and a title of only symbols gives demo.zip.
        fun downloadName(title: String): String = title.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').ifEmpty { "demo" } + ".zip"
    }
}
