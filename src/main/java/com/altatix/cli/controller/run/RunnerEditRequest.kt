package com.altatix.cli.controller.run

/**
 * The request for editing a runner: a name and an optional role.
 */
data class RunnerEditRequest(val name: String = "", val role: String? = null)
