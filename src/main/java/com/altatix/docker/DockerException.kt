package com.altatix.docker

/** A refusal of this feature, answered with [status] and [message]. */
class DockerException(val status: Int, override val message: String) : RuntimeException(message)
