/*
 * Data and interfaces through which observability code lists a folder's run configurations and the
 * available Kubernetes contexts, and asks the clusters side to describe a failure.
 */
package com.altatix.observability.chat

import com.altatix.client.response.kube.KubeContextResponse
import java.nio.file.Path

/** A run configuration as observability shows it. */
data class ObserveRunner(
    val id: String,
    val name: String,
    val language: String?,
    val command: String,
    val lastRun: String,
    val isGroup: Boolean,
    val settings: Map<String, String>,
) {
    companion object {
        /** The settings of a configuration that tell how its traces leave it. */
        val SETTINGS = setOf("OTEL_SERVICE_NAME", "OTEL_EXPORTER_OTLP_ENDPOINT", "OTEL_TRACES_EXPORTER", "NODE_OPTIONS", "JAVA_TOOL_OPTIONS")
    }
}

fun interface ObserveRunners {
    suspend fun list(root: Path): List<ObserveRunner>
}

interface ObserveClusters {
    suspend fun contexts(): List<KubeContextResponse>

    /** The words to show for a failure of the clusters, or null when it is not theirs. */
    fun unreadable(failure: Exception): String?
}
