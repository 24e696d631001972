package com.altatix.cli

/** Lists workspace files for the debugger. */
internal class DebuggerFiles(private val app: App) : suspend () -> List<String> {
    /**
     * Calls tree() on every invocation and keeps no file list of its own.
     */
    override suspend operator fun invoke(): List<String> = app.workspace.tree().files
}
