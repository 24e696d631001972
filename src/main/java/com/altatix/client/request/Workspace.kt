/*
 * Request bodies of workspace actions, each field defaulted so an empty body still builds.
 */
package com.altatix.client.request

data class OpenRequest(val path: String = "", val takeOver: Boolean = false)

data class NewProjectRequest(val parent: String = "", val name: String = "")

/**
 * Lines before and after give context around line; limit defaults to 5 and runId to null.
 */
data class OriginRequest(
    val line: String = "",
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
    val runId: String? = null,
    val limit: Int = 5,
)

data class ParseRequest(val language: String = "", val source: String = "")

data class ProjectForgetRequest(val path: String = "", val deleteIndex: Boolean = false)

data class ResolveNamesRequest(val names: List<String> = emptyList(), val near: String? = null)
