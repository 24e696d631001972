package com.altatix.idesettings

/** A refusal of this feature, answered with [status] and [message]. */
class IdeSettingsException(val status: Int, override val message: String) : RuntimeException(message)
