package com.altatix.scene

/** A refusal of this feature, answered with [status] and [message]. */
class SceneException(val status: Int, override val message: String) : RuntimeException(message)
