/*
 * Stores what the Chrome extension sends: first a video via upload, which returns a fresh name,
 * then a flow via save, which checks that name, writes each base64 shot as shots/<id>/<i>.jpg and
 * the flow as flows/<id>.json. get, list, video and shot read them back after checking the id's
 * shape, and delete removes the video, the shots and the JSON.
 */
package com.altatix.demo.chrome

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.demo.DemoException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import tools.jackson.core.type.TypeReference

/** Flows the Chrome extension recorded: flows/<id>.json, their shots and the uploaded videos, under [dir]. */
class ChromeFlows(private val dir: Path) {
    private val files = JsonFiles(dir)

    /** Stores an uploaded recording; the flow that follows names it by the returned id. */
    suspend fun upload(receive: suspend (Path) -> Unit): Map<String, String> {
        // The .webm name fits VIDEO, so save and video accept it later.
        val id = UUID.randomUUID().toString() + ".webm"
        receive(dir.resolve("videos").resolve(id))
        return mapOf("video" to id)
    }

    fun save(flow: ChromeFlowRequest): ChromeFlowResponse {
        // A named video must already be uploaded; a badly shaped name is 404 from videoFile.
        if (flow.video != null && !Files.isRegularFile(videoFile(flow.video))) throw DemoException(404, "There is no uploaded video ${flow.video}.")
        val id = UUID.randomUUID().toString()
        flow.shots.forEachIndexed { i, shot ->
            val shots = Files.createDirectories(dir.resolve("shots").resolve(id))
            // A data URL loses its header; a string with no base64, in it is decoded whole.
            Files.write(shots.resolve("$i.jpg"), Base64.getDecoder().decode(shot.substringAfter("base64,")))
        }
        // The JSON keeps only the number of shots; the images live under shots/<id>.
        val saved = ChromeFlowResponse(id, flow.title, flow.url, flow.steps, flow.shots.size, flow.video, System.currentTimeMillis())
        files.write("flows/$id.json", saved)
        return saved
    }

    /**
     * Newest first by createdAt.
     */
    fun list(): List<ChromeFlowResponse> = files.list("flows").map { get(it.removeSuffix(".json")) }.sortedByDescending { it.createdAt }

    fun get(id: String): ChromeFlowResponse {
        if (!ID.matches(id)) throw DemoException(404, "There is no flow $id.")
        return files.read("flows/$id.json", object : TypeReference<ChromeFlowResponse>() {}) { throw DemoException(404, "There is no flow $id.") }
    }

    /** The flow a demo is made from. */
    fun recorded(id: String): ChromeFlowResponse = get(id)

    fun delete(id: String) {
        val flow = get(id)
        flow.video?.let { Files.deleteIfExists(videoFile(it)) }
        dir.resolve("shots").resolve(id).toFile().deleteRecursively()
        files.delete("flows/$id.json")
    }

    fun video(id: String): Path = get(id).video?.let(::videoFile)?.takeIf(Files::isRegularFile)
        ?: throw DemoException(404, "Flow $id has no video.")

    /**
     * get checks the id before it is used in the path; an index with no file is 404.
     */
    fun shot(id: String, index: Int): Path = dir.resolve("shots").resolve(get(id).id).resolve("$index.jpg").takeIf(Files::isRegularFile)
        ?: throw DemoException(404, "Flow $id has no shot $index.")

    private fun videoFile(name: String): Path {
        if (!VIDEO.matches(name)) throw DemoException(404, "There is no uploaded video $name.")
        return dir.resolve("videos").resolve(name)
    }

    private companion object {
        val ID = Regex("[0-9a-f-]{36}")
        val VIDEO = Regex("[0-9a-f-]{36}\\.webm")
    }
}
