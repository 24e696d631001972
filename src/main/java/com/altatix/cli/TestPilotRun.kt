package com.altatix.cli

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner

import kotlinx.coroutines.flow.Flow

/** testpilot's run: the [SpecRunner]'s event flow for a run. */
internal class TestPilotRun(private val runner: SpecRunner) : (SpecRun) -> Flow<SpecEvent> {
    /**
     * Returns the runner's flow as is; nothing here collects or starts it.
     */
    override fun invoke(run: SpecRun): Flow<SpecEvent> = runner.run(run)
}
