/*
 * Request bodies for a cloud connection: one is made once from a name, provider and CLI profile,
 * then the other requests name it by id for metrics, logs, cost, buckets and Terraform state.
 * Region stays null unless one is given, and the time windows are optional epoch values.
 */
package com.altatix.client.request.cloud

/** A cloud account reached through a named CLI profile. */
data class CloudConnectRequest(
    val name: String = "",
    val provider: String = "aws",
    val profile: String = "",
    val regions: List<String> = emptyList(),
)

data class CloudIdRequest(val id: String = "")

/**
 * Pairs a connection id with the profile to sign in through.
 */
data class CloudSignInRequest(val id: String = "", val profile: String = "")

/** Times are epoch milliseconds; a missing window reads the last hour. */
data class CloudMetricsRequest(
    val id: String = "",
    val namespace: String = "",
    val metric: String = "",
    val dimensions: Map<String, String> = emptyMap(),
    val stat: String = "Average",
    val region: String? = null,
    val from: Long? = null,
    val to: Long? = null,
    val period: Int = 300,
)

/**
 * Log reads share the metric read's window fields; limit defaults to 200 and filter may be null.
 */
data class CloudLogsRequest(
    val id: String = "",
    val group: String = "",
    val filter: String? = null,
    val region: String? = null,
    val from: Long? = null,
    val to: Long? = null,
    val limit: Int = 200,
)

/** Cost by [by] (an AWS Cost Explorer dimension) between two ISO dates. */
data class CloudBreakdownRequest(val id: String = "", val from: String = "", val to: String = "", val by: String = "SERVICE")

/**
 * Names a place in a bucket by prefix, blank by default.
 */
data class CloudBrowseRequest(val id: String = "", val bucket: String = "", val prefix: String = "", val region: String? = null)

/**
 * Names one object by bucket and key.
 */
data class CloudReadRequest(val id: String = "", val bucket: String = "", val key: String = "", val region: String? = null)

/** A Terraform state: a local [path], or [bucket]/[key] read through connection [id]. */
data class TerraformStateRequest(val path: String = "", val id: String = "", val bucket: String = "", val key: String = "")
