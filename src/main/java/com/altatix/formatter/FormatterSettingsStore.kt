package com.altatix.formatter

import com.altatix.client.Json
import com.altatix.client.request.FormatterSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The formatter settings, kept in [file]; the defaults until they are first saved. */
class FormatterSettingsStore(private val file: Path) {
    suspend fun get(): FormatterSettings = withContext(Dispatchers.IO) {
        if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), FormatterSettings::class.java) else FormatterSettings()
    }

    suspend fun put(settings: FormatterSettings) = withContext(Dispatchers.IO) {
        Files.createDirectories(file.parent)
        val temp = Files.createTempFile(file.parent, ".formatter", ".tmp")
        Json.mapper.writeValue(temp.toFile(), settings)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
