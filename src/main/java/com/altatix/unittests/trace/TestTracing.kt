package com.altatix.unittests.trace

/** What a test process is started with so that a recording gets its calls. */
data class TraceWords(
    val recording: String,
    val env: Map<String, String>,
    val agent: String?,
    val include: List<String>,
    val nodeImport: String?,
    val pythonPath: String?,
    val goTool: String?,
    val lldbDriver: String?,
)

/** Records test runs whose profile asks for it. */
interface TestTracing {
    /** Null when [root] cannot be recorded now. */
    suspend fun arm(root: java.nio.file.Path, tag: String): TraceWords?

    suspend fun finish(recording: String)
}
