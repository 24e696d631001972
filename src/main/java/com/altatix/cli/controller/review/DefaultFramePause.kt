package com.altatix.cli.controller.review

/** No pause of its own between screen frames: always null, so the screen keeps its default. */
class DefaultFramePause {
  /**
   * Every call returns null, so callers must handle the missing value.
   */
  suspend operator fun invoke(): Long? = null
}
