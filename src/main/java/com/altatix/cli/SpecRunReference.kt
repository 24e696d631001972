package com.altatix.cli

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner

import kotlinx.coroutines.flow.Flow

/**
 * [SpecRunner.run] as a function reference that returns the flow of a spec run's events.
 */
private class SpecRunReference(private val runner: SpecRunner) :
    (SpecRun) -> Flow<SpecEvent> {
    override fun invoke(spec: SpecRun): Flow<SpecEvent> = runner.run(spec)
}
