/*
 * Interfaces the narrated demos depend on: DemoCode gives the app's endpoints and reads its source
 * files, and VoiceCheck, when available, compares a spoken wav with the text it should say.
 */
package com.altatix.demo.video

import com.altatix.client.response.DemoCandidate
import java.nio.file.Path

/** The source a narrated demo's script may speak about. */
interface DemoCode {
    suspend fun endpoints(): List<DemoCandidate>

    suspend fun read(path: String): String?
}

/** Checks that a spoken clip says what was written; [heard] is null when it does. */
interface VoiceCheck {
    val available: Boolean

    suspend fun heard(written: String, wav: Path): String?
}
