package com.altatix.cli.controller.review

import com.altatix.client.response.AgentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Records the failure message when the agent reports an error event or fails. */
class EndedFailureCollector(private val failure: Ref.ObjectRef<String?>) : FlowCollector<Pair<Int, AgentEvent>> {
  override suspend fun emit(value: Pair<Int, AgentEvent>) {
    val event = value.second
    // Error events and the agent's Failed set the failure, a later one overwrites an earlier one, and
    // a missing message gets the default.
    if (event.type == "error") failure.element = event.error?.message ?: "The agent stopped before it finished."
    if (event is AgentEvent.Failed) failure.element = event.reason
  }
}
