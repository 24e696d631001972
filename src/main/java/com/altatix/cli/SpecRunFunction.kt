/*
 * Non-suspending function that hands a spec run to the runner and returns its flow of spec events
 * unchanged.
 */
package com.altatix.cli

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner

import kotlinx.coroutines.flow.Flow

private class SpecRunFunction(private val runner: SpecRunner) : (SpecRun) -> Flow<SpecEvent> {
  override fun invoke(spec: SpecRun): Flow<SpecEvent> = runner.run(spec)
}
