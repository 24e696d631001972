package com.altatix.cli.runner

import kotlin.text.Regex

/** Splits camelCase and separator characters into space-separated words. */
object RunnerWords {
    /**
     * Example: "stopAll:run_id" becomes "stop All run id"; separator runs collapse.
     */
    fun of(text: String): String = text
        .replace(CAMEL, "$1 $2")
        .replace(SEPARATORS, " ")
        .trim()

    private val CAMEL = Regex("([a-z0-9])([A-Z])")
    private val SEPARATORS = Regex("[\\s:_\\-./\\\\]+")
}
