package com.altatix.livewire

/** A refusal of this feature, answered with [status] and [message]. */
class LiveWireException(val status: Int, override val message: String) : RuntimeException(message)
