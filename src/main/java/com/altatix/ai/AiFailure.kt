package com.altatix.ai

/** A failure of the assistant or an agent; its [code] decides the HTTP status. */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)
