/*
 * Builds one shared Jackson mapper with Kotlin support that ignores unknown JSON properties, so
 * every caller reads and writes alike.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper of the program: the web UI's requests and answers, and the files it keeps. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)

    /**
     * Reified T lets a caller write Json.read<Foo>(text); only the raw class is passed, so type
     * arguments of T are not kept.
     */
    inline fun <reified T> read(text: String): T = mapper.readValue(text, T::class.java)
}
