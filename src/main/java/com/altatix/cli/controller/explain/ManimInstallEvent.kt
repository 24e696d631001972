package com.altatix.cli.controller.explain

/**
 * One step of an install, identified by [type], with optional free text and an optional [ManimStatus].
 */
data class ManimInstallEvent(val type: String, val text: String? = null, val status: ManimStatus? = null)
