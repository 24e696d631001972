package com.altatix.cli

import com.altatix.cli.runner.RunnerAppLauncher
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.LaunchedApp
import java.nio.file.Path

/** Starts a demo application through the runner. */
internal class DemoAppLauncher(private val app: App) : AppLauncher {
    override suspend fun start(
        origin: String,
        root: Path,
        phase: (String) -> Unit,
    ): LaunchedApp = launcher().start(origin, root, phase)

    // Without this the interface's default refuses every runner a demo names.
    override suspend fun startWith(runner: String, origin: String, root: Path, phase: (String) -> Unit): LaunchedApp =
        launcher().startWith(runner, origin, root, phase)

    /** The files lambda reads the workspace tree each time it runs. */
    private fun launcher() = RunnerAppLauncher(
        runner = app.runner,
        files = { app.workspace.tree().files },
        read = app::workspaceText,
    )
}
