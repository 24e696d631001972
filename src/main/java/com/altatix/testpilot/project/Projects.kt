/*
 * Keeps test projects as JSON files under projects/, each tied to a folder by its root path
 * string. list matches that string exactly. delete calls stop first, so the project's explores end
 * before its file goes.
 */
package com.altatix.testpilot.project

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.*
import java.nio.file.Path

/** The test projects of each folder, one JSON file each; [stop] ends a deleted project's explores. */
class Projects(dir: Path, private val stop: suspend (String) -> Unit) {
    private val files = JsonFiles(dir)

    /**
     * Roots are compared as strings, so the same folder written another way doesn't match.
     */
    fun list(folder: Path) = files.all<TestProjectResponse>("projects").filter { it.root == folder.toString() }.sortedBy { it.name }

    fun create(folder: Path, request: TestProjectRequest) =
        TestProjectResponse(newId(), folder.toString(), request.name).also { files.write("projects/${it.id}.json", it) }

    fun get(id: String): TestProjectResponse =
        files.kept("projects/${id.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no test project $id.")

    /**
     * get runs first, so an unknown id answers 404 before anything is written.
     */
    fun update(id: String, request: TestProjectRequest) = get(id).copy(name = request.name).also { files.write("projects/$id.json", it) }

    suspend fun delete(id: String) {
        stop(id)
        files.delete("projects/$id.json")
    }
}
