/*
 * Values CloudManager answers with, mapped from AWS CLI JSON: connections, local profiles,
 * inventories of tagged resources, CloudWatch points, log events, cost breakdowns, S3 listings and
 * reads, the activity log and parsed Terraform state.
 */
package com.altatix.client.response.cloud

data class CloudConnectionResponse(
    val id: String,
    val name: String,
    val provider: String,
    val profile: String,
    val account: String,
    val regions: List<String>,
)

/** A profile of the local AWS config, and whether it signs in through SSO. */
data class CloudProfile(val profile: String, val region: String?, val sso: Boolean)

data class CloudResource(val arn: String, val service: String, val region: String, val name: String, val tags: Map<String, String>)

data class CloudInventory(val id: String, val at: Long, val cached: Boolean, val resources: List<CloudResource>)

data class CloudPoint(val at: Long, val value: Double)

data class CloudMetrics(val metric: String, val stat: String, val points: List<CloudPoint>)

data class CloudLogEvent(val at: Long, val stream: String, val message: String)

/**
 * amount sums one key's costs across every month of the period; unit is the first group's.
 */
data class CloudCost(val key: String, val amount: Double, val unit: String)

data class CloudBreakdown(val by: String, val from: String, val to: String, val costs: List<CloudCost>)

/**
 * Folders come from common prefixes and carry size 0.
 */
data class CloudObject(val key: String, val size: Long, val folder: Boolean)

data class CloudListing(val bucket: String, val prefix: String, val objects: List<CloudObject>)

/**
 * size is the whole object's; text is null for a binary object, and truncated means it passed the
 * read limit.
 */
data class CloudFile(val key: String, val size: Long, val text: String?, val truncated: Boolean)

/**
 * detail holds the region on success and the error message on failure.
 */
data class CloudActivity(val at: Long, val connection: String, val action: String, val ok: Boolean, val detail: String)

data class TerraformResource(val address: String, val type: String, val name: String, val provider: String, val attributes: Map<String, Any?>)

data class TerraformState(val version: Int, val terraformVersion: String?, val resources: List<TerraformResource>)
