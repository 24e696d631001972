/*
 * Keeps the formatter settings as one JSON file. Reads and writes go through JsonFiles on the IO
 * dispatcher, because file access blocks.
 */
package com.altatix.formatter

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.FormatterSettings
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/** The formatter settings, kept in [file]; the defaults until they are first saved. */
class FormatterSettingsStore(private val file: Path) {
    /**
     * JsonFiles is rooted at the file's folder, and every call below names the file by its bare
     * name within it.
     */
    private val store = JsonFiles(file.parent)

    suspend fun get(): FormatterSettings = withContext(Dispatchers.IO) {
        // The lambda supplies default FormatterSettings when nothing usable is stored.
        store.read(file.fileName.toString(), object : TypeReference<FormatterSettings>() {}) { FormatterSettings() }
    }

    /**
     * Replaces the whole stored settings object; there is no partial update.
     */
    suspend fun put(settings: FormatterSettings) = withContext(Dispatchers.IO) { store.write(file.fileName.toString(), settings) }
}
