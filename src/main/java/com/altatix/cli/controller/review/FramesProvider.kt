package com.altatix.cli.controller.review

/** Supplies no value: always null. */
class FramesProvider {
  /**
   * Every call returns null, so callers must handle the missing value.
   */
  suspend operator fun invoke(): Long? = null
}
