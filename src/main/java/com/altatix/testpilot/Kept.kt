package com.altatix.testpilot

import com.altatix.assistant.JsonFiles
import tools.jackson.core.type.TypeReference

/** The kept value of [name], null when there is none. */
internal inline fun <reified T> JsonFiles.kept(name: String): T? = read(name, object : TypeReference<T?>() {}) { null }

/** Every kept value of [folder]. */
internal inline fun <reified T> JsonFiles.all(folder: String): List<T> = list(folder).mapNotNull { kept<T>("$folder/$it") }

internal fun newId() = java.util.UUID.randomUUID().toString().take(8)
