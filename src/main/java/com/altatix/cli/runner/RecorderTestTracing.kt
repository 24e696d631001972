/*
 * Lets test runs record execution only when the currently open path is the test root. Arming
 * copies the recorder's launch settings into `TraceWords`, and finishing stops that recording.
 */
package com.altatix.cli.runner

import com.altatix.tracer.recording.ExecutionRecorder
import com.altatix.unittests.trace.TestTracing
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

class RecorderTestTracing(
    private val recorder: ExecutionRecorder,
    private val open: () -> Path?,
) : TestTracing {
    override suspend fun arm(
        root: Path,
        tag: String,
    ): TraceWords? {
        val path = open()
        // Paths are compared after symlinks are resolved. A null open path never matches, so `arm`
        // returns null.
        if (path?.toRealPath() != root.toRealPath()) {
            return null
        }
        val armed = recorder.arm(tag)
        return TraceWords(
            armed.recording.id,
            armed.env,
            armed.agent,
            armed.include,
            armed.nodeImport,
            armed.pythonPath,
            armed.goTool,
            armed.lldbDriver,
        )
    }

    override suspend fun finish(recording: String) {
        // Any failure from stopping is swallowed, so `finish` never throws.
        runCatching { recorder.stop(recording) }
    }
}
