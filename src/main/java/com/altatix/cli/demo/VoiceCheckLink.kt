package com.altatix.cli.demo

import com.altatix.demo.video.VoiceCheck
import com.altatix.speech.Heard
import com.altatix.speech.Transcriber
import java.nio.file.Path

/**
 * Checks a spoken clip against its script through the transcriber. [available] is
 * always on; what was heard is returned only when it differs from what was written.
 */
class VoiceCheckLink(private val transcriber: Transcriber) : VoiceCheck {
    override val available: Boolean = true

    override suspend fun heard(
        written: String,
        wav: Path,
    ): String? {
        // Every call transcribes the whole clip again; nothing is kept here.
        val text = transcriber.transcribe(wav)
        // Null means Heard found no difference; otherwise the transcript is returned.
        return text.takeIf { Heard.differs(written, text) }
    }
}
