package com.altatix.speech

/** A refusal of this feature, answered with [status] and [message]. */
class SpeechException(val status: Int, override val message: String) : RuntimeException(message)
