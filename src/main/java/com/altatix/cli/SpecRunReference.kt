package com.altatix.cli

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner

import kotlinx.coroutines.flow.Flow

/**
 * [SpecRunner.run] as a function reference that returns the flow of a spec run's events.
 */
private class SpecRunReference(private val receiver: Any?) :
    (SpecRun) -> Flow<SpecEvent> {
    /**
     * Arity 1 is just the SpecRun, as run does not suspend and returns a Flow.
     */
    override fun invoke(p0: SpecRun): Flow<SpecEvent> = (receiver as SpecRunner).run(p0)
}
