/*
 * Validates and stores the formatter settings through the store, and reports which formatter
 * command applies to each language found among the folder's files and whether that command can run
 * on this machine. save checks every field before anything is written. It then answers with a
 * freshly computed status, so the caller sees the effect of the new settings at once.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.response.FormatterInfo
import com.altatix.client.response.FormatterStatus

/** Reads and saves the formatter settings; the status names the formatters the open folder's files need. */
class FormatterSettingsManager(
    private val store: FormatterSettingsStore,
    private val files: suspend () -> List<String>,
) {
    suspend fun status(): FormatterStatus {
        val settings = store.get()
        // A failure to list the files counts as no files. The sorted set keeps each language once,
        // in alphabetical order, so [a.kt, b.kts, c.md] gives just kotlin.
        val languages = runCatching { files() }.getOrDefault(emptyList()).mapNotNull(Formatters::languageOf).toSortedSet()
        return FormatterStatus(settings, languages.map { language ->
            val command = Formatters.command(language, settings)
            // The status is built from the settings read just above, so overrides that were just
            // saved show up here.
            FormatterInfo(language, command, Formatters.available(command))
        })
    }

    suspend fun save(settings: FormatterSettings): FormatterStatus {
        // Checks run in this order and stop at the first refusal. An indent of 0 or 17, for
        // example, is refused before the line width is looked at.
        if (settings.indent !in 1..16) throw FormattingException(400, "An indent is 1 to 16 spaces.")
        if (settings.lineWidth !in 20..400) throw FormattingException(400, "A line is 20 to 400 characters wide.")
        if (settings.javaStyle !in Formatters.JAVA_STYLES) throw FormattingException(400, "The Java style is one of ${Formatters.JAVA_STYLES}.")
        // Only the first unknown language key is named in the refusal. A settings object with no
        // command overrides always passes this check.
        settings.commands.keys.firstOrNull { it !in Formatters.LANGUAGES }?.let { throw FormattingException(400, "$it is not a language the formatter knows.") }
        // Storing happens only after every check has passed, so a refused request never changes
        // the saved settings.
        store.put(settings)
        return status()
    }
}
