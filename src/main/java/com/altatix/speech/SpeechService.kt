/*
 * Runs external programs for speech: espeak-ng lists voices and writes WAV clips, and ffmpeg plus
 * pocketsphinx turn a WAV back into text. Blocking process work runs in runInterruptible on the IO
 * dispatcher, so cancelling the coroutine interrupts the waiting thread. Heard compares written
 * text with what was heard, word by word.
 */
package com.altatix.speech

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

data class Voice(val id: String, val name: String)

class Spoken(val file: Path)

/** Text to speech through espeak-ng; each clip is a WAV written under [dir]. */
class SpeechService(private val dir: Path) {
    suspend fun voices(): List<Voice> = runInterruptible(Dispatchers.IO) {
        // Lines after the header: Pty Language Age/Gender VoiceName File Other.
        run("espeak-ng", "--voices").lines().drop(1).mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            // Column 1, the language, becomes the voice id passed to -v, and column 3 the name;
            // lines with fewer than five columns are skipped.
            if (cols.size < 5) null else Voice(cols[1], cols[3])
        }
    }

    suspend fun say(voice: String?, text: String): Spoken = runInterruptible(Dispatchers.IO) {
        if (text.isBlank()) throw SpeechException(400, "There is nothing to say.")
        // Each clip gets a fresh random name, so clips never overwrite each other; they stay on
        // disk for the caller.
        val file = Files.createDirectories(dir).resolve(UUID.randomUUID().toString() + ".wav")
        // A null or blank voice falls back to "en". The text goes as one argument, so no shell
        // quoting is involved.
        run("espeak-ng", "-v", voice?.takeIf { it.isNotBlank() } ?: "en", "-w", file.toString(), text)
        Spoken(file)
    }

    private fun run(vararg argv: String): String {
        val process = try {
            // Standard error is merged into the output, so espeak-ng's complaint becomes the
            // exception's message.
            ProcessBuilder(*argv).redirectErrorStream(true).start()
        } catch (e: java.io.IOException) {
            throw SpeechException(503, "espeak-ng is not installed.")
        }
        // Output is read to the end before waitFor, so the process cannot stall on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw SpeechException(400, out.trim().ifBlank { "espeak-ng failed." })
        return out
    }
}

/** Speech to text. */
fun interface Transcriber {
    suspend fun transcribe(wav: Path): String
}

/** Speech to text through Debian's pocketsphinx, on the 16 kHz mono copy it needs, made by [ffmpeg]. */
class Pocketsphinx(private val ffmpeg: suspend () -> Path) : Transcriber {
    override suspend fun transcribe(wav: Path): String {
        val binary = ffmpeg()
        return runInterruptible(Dispatchers.IO) {
            val mono = Files.createTempFile("heard", ".wav")
            try {
                // Resamples to 16 kHz mono into the temp file, with -y overwriting it because
                // createTempFile has already made it.
                ProcessBuilder(binary.toString(), "-y", "-loglevel", "error", "-i", "$wav", "-ar", "16000", "-ac", "1", "$mono").start().waitFor()
                // Standard error is discarded and the log goes to /dev/null, so standard output
                // holds only the words.
                val process = ProcessBuilder(COMMAND, "-infile", "$mono", "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val text = process.inputStream.bufferedReader().readText()
                if (process.waitFor() != 0) throw SpeechException(502, "pocketsphinx could not listen to $wav.")
                text.trim()
            } finally {
                // The temp copy is removed whether listening worked or not.
                Files.deleteIfExists(mono)
            }
        }
    }

    companion object {
        private const val COMMAND = "pocketsphinx_continuous"

        /**
         * Looks for the command in each PATH entry, split on ':'.
         */
        fun installed(): Boolean = System.getenv("PATH").orEmpty().split(':').any { Files.isExecutable(Path.of(it, COMMAND)) }
    }
}

object Heard {
    /** Whether the words heard differ from those written, ignoring case and punctuation. */
    fun differs(written: String, heard: String): Boolean = words(written) != words(heard)

    /**
     * Splits on runs of anything but letters and digits: "Hello, world!" and "hello world" both
     * give [hello, world].
     */
    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}
