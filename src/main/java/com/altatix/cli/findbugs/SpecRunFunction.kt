/*
 * Turns a runner's run method into a function from a spec run to its event flow.
 */
package com.altatix.cli.findbugs

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner
import kotlinx.coroutines.flow.Flow

private fun specRunFunction(runner: SpecRunner): (SpecRun) -> Flow<SpecEvent> = runner::run
