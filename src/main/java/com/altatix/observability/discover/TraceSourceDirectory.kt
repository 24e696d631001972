/*
 * Lists the sources traces can come from: a folder's runners, the clusters and the AWS
 * connections. ClusterRef pairs a context name with an optional profile.
 */
package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredRunner
import java.nio.file.Path

data class ClusterRef(val name: String, val profile: String?)

data class AwsTraceConnection(val id: String, val name: String, val account: String, val regions: List<String>)

/** Where traces can come from: runners of the folder, clusters and AWS connections. */
interface TraceSourceDirectory {
    suspend fun runners(root: Path): List<DiscoveredRunner>
    suspend fun clusters(): List<ClusterRef>
    suspend fun awsConnections(): List<AwsTraceConnection>
}
