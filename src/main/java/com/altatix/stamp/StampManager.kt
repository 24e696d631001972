/*
 * Records the stamps learners earn per scene in one JSON file, read whole and rewritten on each
 * new stamp. Reads and writes hold one lock, so two earns on the same instance cannot both append
 * to the same old list.
 */
package com.altatix.stamp

import com.altatix.assistant.JsonFiles
import java.nio.file.Path
import java.time.Instant
import tools.jackson.core.type.TypeReference

/** POST /api/stamps: the [stamp] earned in [scene]. */
data class StampRequest(val scene: String = "", val stamp: String = "")

data class Stamp(val scene: String, val stamp: String, val earnedAt: String)

/** The stamps of one scene (all of them when the scene is blank), and how many were earned anywhere. */
data class StampBundle(val scene: String, val stamps: List<Stamp>, val total: Int)

/** The stamps a learner earns as they finish steps of a scene, kept in one JSON file. */
class StampManager(dir: Path) {
    private val files = JsonFiles(dir)
    private val lock = Any()

    fun of(scene: String): StampBundle = synchronized(lock) {
        val all = load()
        // total counts the stamps of every scene, whatever scene filters.
        StampBundle(scene, if (scene.isBlank()) all else all.filter { it.scene == scene }, all.size)
    }

    /** Earning a stamp again keeps the first time it was earned. */
    fun earn(request: StampRequest): Stamp = synchronized(lock) {
        val scene = request.scene.trim()
        val name = request.stamp.trim()
        if (scene.isEmpty() || name.isEmpty()) throw StampException(400, "Name the scene and the stamp.")
        // Lengths are checked after trimming.
        if (scene.length > 200 || name.length > 200) throw StampException(400, "Scene and stamp names are at most 200 characters.")
        val all = load()
        // The same scene and stamp returns the stored stamp, with its first earnedAt, and writes
        // nothing.
        all.firstOrNull { it.scene == scene && it.stamp == name }?.let { return it }
        // earnedAt is an ISO-8601 instant.
        Stamp(scene, name, Instant.now().toString()).also { files.write(FILE, all + it) }
    }

    private fun load(): List<Stamp> = files.read(FILE, object : TypeReference<List<Stamp>>() {}) { emptyList() }

    private companion object {
        const val FILE = "stamps.json"
    }
}
