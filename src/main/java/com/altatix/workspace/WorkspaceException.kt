package com.altatix.workspace

/** A refusal about the open folder; without a [code] it is answered as plain text. */
class WorkspaceException(val status: Int, override val message: String, val code: String? = null) : RuntimeException(message)
