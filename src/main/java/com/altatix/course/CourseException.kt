package com.altatix.course

/** A refusal of this feature, answered with [status] and [message]. */
class CourseException(val status: Int, override val message: String) : RuntimeException(message)
