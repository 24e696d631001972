/*
 * Serves preferences stored as one JSON object in a file under the data directory, plus basic app
 * information. GET reads the file on the IO dispatcher and answers an empty object when the file
 * is missing, unreadable or not an object. POST checks that the body is an object, then writes it
 * to a temp file and moves that over the real file.
 */
package com.altatix.cli.controller.app

import com.altatix.client.Json
import com.altatix.http.HttpError
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/** App-level preferences. */
class PreferencesController(private val dataDir: Path) {

    private val file: Path = dataDir.resolve("preferences.json")

    fun register(routes: Route) {
        routes.get("/api/preferences") { call.json(read()?.takeIf { it.isObject } ?: emptyMap<String, Any>()) }
        routes.post("/api/preferences") {
            val body = call.body(32_000)
            // Arrays and scalars are rejected, so every write through this route leaves an object
            // in the file.
            if (!body.isObject) throw HttpError(400, "Preferences are a JSON object")
            save(body)
            call.json(body)
        }
        // The version comes from the package's manifest implementation version, or "dev" when none
        // is set.
        routes.get("/api/app") {
            call.json(
                mapOf(
                    "dataDir" to dataDir.toString(),
                    "version" to (PreferencesController::class.java.`package`?.implementationVersion ?: "dev"),
                ),
            )
        }
    }

    private suspend fun read(): JsonNode? = runInterruptible(Dispatchers.IO) {
        // runCatching turns read and parse failures into null, so a corrupt file reads as empty
        // preferences.
        runCatching {
            if (Files.isRegularFile(file)) Json.mapper.readTree(Files.readString(file)) else null
        }.getOrNull()
    }

    private suspend fun save(preferences: JsonNode) {
        withContext(Dispatchers.IO) {
            Files.createDirectories(dataDir)
            val temp = Files.createTempFile(dataDir, "preferences-", ".tmp")
            try {
                Files.writeString(
                    temp,
                    Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(preferences),
                )
                // The atomic move swaps in the complete file at once, so a reader never sees a
                // half-written file.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp path no longer exists; this only cleans up when
                // writing or moving failed.
                Files.deleteIfExists(temp)
            }
        }
    }
}
