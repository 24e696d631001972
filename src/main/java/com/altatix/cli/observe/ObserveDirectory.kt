/*
 * Adapts the runner, kube and cloud managers into a TraceSourceDirectory by mapping each manager's
 * own records into the discovery types. Every method asks its source again on each call, and
 * runnerOf is invoked per call, so the current Runner is used rather than a stored one.
 */
package com.altatix.cli.observe

import com.altatix.client.observability.DiscoveredRunner
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.cloud.CloudManager
import com.altatix.cloud.kube.KubeManager
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.discover.ClusterRef
import com.altatix.observability.discover.TraceSourceDirectory
import com.altatix.runner.Runner
import java.nio.file.Path

/** Runners come from the runner's configurations, clusters from kube contexts, AWS connections from the cloud manager. */
class ObserveDirectory(
    private val runnerOf: () -> Runner,
    private val kube: KubeManager,
    private val cloud: CloudManager,
) : TraceSourceDirectory {

    /**
     * Group launch configurations are dropped, so only configurations whose launch mode is not
     * "group" are offered as runners.
     */
    override suspend fun runners(root: Path): List<DiscoveredRunner> =
        runnerOf().configurations(root).filter { it.definition.launch.mode != "group" }.map {
            DiscoveredRunner(it.id, it.definition.name, it.definition.toolchain)
        }

    override suspend fun clusters(): List<ClusterRef> =
        kube.contexts().map { ClusterRef(it.name, it.suggestedProfile) }

    /**
     * Only connections whose provider is exactly "aws" are kept, so any other provider value,
     * including a different case, is excluded.
     */
    override suspend fun awsConnections(): List<AwsTraceConnection> =
        cloud.connections().filter { it.provider == "aws" }.map {
            AwsTraceConnection(it.id, it.name, it.account, it.regions)
        }
}
