package com.altatix.agentreplay.store

/** Which recordings a listing or a delete takes; a null part takes all. [words] must all appear in the title or a prompt. */
data class RecordingFilter(val agent: String? = null, val words: String? = null)
