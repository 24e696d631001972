package com.altatix.cli

import com.altatix.cli.runner.RunnerNeedStarter
import com.altatix.client.request.DemoNeed
import com.altatix.demo.needs.NeedRun
import com.altatix.demo.needs.NeedStarter
import java.nio.file.Path

/** Starts demo needs through the runner. */
internal class DemosNeedStarter(private val app: App) : NeedStarter {
    /** A new RunnerNeedStarter is built for every start. */
    override suspend fun start(need: DemoNeed, root: Path, ready: suspend () -> Boolean): NeedRun =
        RunnerNeedStarter(app.runner).start(need, root, ready)
}
