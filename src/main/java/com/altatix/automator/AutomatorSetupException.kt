package com.altatix.automator

/** The browser the automator drives could not start on this machine. */
class AutomatorSetupException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
