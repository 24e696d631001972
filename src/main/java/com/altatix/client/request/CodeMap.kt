/*
 * Request bodies of the code map: inspecting and summarizing a file or folder, health inputs and
 * rulings, hiding knowledge entries, and API document drafting.
 */
package com.altatix.client.request

/**
 * folder tells whether path is a folder rather than a file.
 */
data class InspectFocusRequest(val path: String = "", val folder: Boolean = false, val focus: String = "")

data class InspectSummarizeRequest(val path: String = "", val folder: Boolean = false)

/** Adding uses [text], removing uses [id]. */
data class HealthInputRequest(val text: String = "", val id: String = "")

/** A ruling on one health finding: accepted, dismissed or cleared (blank). */
data class HealthRulingRequest(val id: String = "", val ruling: String = "", val note: String = "")

data class KnowledgeHideRequest(val id: String = "")

/** [spec] names a spec file of the folder; without it the document is drafted from the code. */
data class ApiDocRequest(val spec: String? = null, val title: String? = null)

data class OperationDescriptionRequest(val method: String = "", val path: String = "")
