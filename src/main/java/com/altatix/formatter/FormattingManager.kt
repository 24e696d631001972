/*
 * Formats one file's text by piping it through the command that Formatters picks for its language.
 * The text comes from the request or from disk via CodeWriter. When the request asks to save, the
 * result is written back through the writer with the version read earlier. Refusals are
 * FormattingExceptions: 422 for an unknown language, a missing tool or text the tool rejects, and
 * 504 for a formatter that runs too long.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.client.response.FormatResponse
import com.altatix.codewriter.CodeWriter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Formats files of the open folder with the formatter this machine has for their language. */
class FormattingManager(
    private val writer: CodeWriter,
    private val settings: suspend () -> FormatterSettings,
) {
    suspend fun format(request: FormatRequest): FormatResponse {
        val language = Formatters.languageOf(request.file) ?: throw FormattingException(422, "No formatter is known for ${request.file}.")
        // The settings are fetched on every call, so saved changes apply to the next format.
        val settings = settings()
        val command = Formatters.command(language, settings)
        if (!Formatters.available(command)) {
            throw FormattingException(422, "${command.substringBefore(' ')} formats $language files but is not on this machine; install it or name another command in the formatter settings.")
        }
        // Disk is read only when there is no text to format or when the result must be saved.
        // Saving compares against, and writes over, the disk copy.
        val disk = if (request.text == null || request.save) writer.read(request.file) else null
        // disk is non-null here whenever text is null, because of the condition just above.
        val text = request.text ?: disk!!.text
        val formatted = run(Formatters.line(command, request.file, settings), text)
        // Nothing is written when formatting leaves the disk text as it was. For example, text
        // sent with save=true is formatted and then compared with what is on disk, not with the
        // text sent.
        val edit = if (request.save && formatted != disk!!.text) writer.save(request.file, formatted, disk.version).id else null
        // The changed flag compares the result with the input text, which may differ from the disk
        // copy.
        return FormatResponse(request.file, command.substringBefore(' '), formatted, formatted != text, edit)
    }

    private suspend fun run(line: List<String>, text: String): String = coroutineScope {
        // The formatter runs in the server's working directory. The file path reaches it only
        // through {file}.
        val process = runInterruptible(Dispatchers.IO) { ProcessBuilder(line).start() }
        try {
            // Standard output and standard error are drained concurrently with the write to
            // standard input. This keeps a full pipe from stalling the formatter while it is still
            // being fed.
            val output = async(Dispatchers.IO) { process.inputStream.readAllBytes().decodeToString() }
            val errors = async(Dispatchers.IO) { process.errorStream.readAllBytes().decodeToString() }
            // Closing standard input via use signals end of input, which these stdin-reading
            // formatters wait for before they write.
            runInterruptible(Dispatchers.IO) { process.outputStream.use { it.write(text.toByteArray()) } }
            // Waits at most TIMEOUT_SECONDS. A formatter still running after that gets the 504
            // below and is killed in finally.
            val done = runInterruptible(Dispatchers.IO) { process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) }
            if (!done) throw FormattingException(504, "${line.first()} took longer than $TIMEOUT_SECONDS s.")
            // A formatter refuses code it cannot parse; its own words say where.
            if (process.exitValue() != 0) throw FormattingException(422, "The formatter could not format it: ${errors.await().trim().take(600)}")
            output.await()
        } finally {
            // Runs on every path out, including timeout, failure and coroutine cancellation, so no
            // formatter process outlives the call.
            process.destroy()
        }
    }

    private companion object {
        /**
         * This is the same limit named in the 504 message.
         */
        const val TIMEOUT_SECONDS = 60L
    }
}
