package com.altatix.cli.controller.review

import java.nio.file.Path

/** A loader that has nothing to load: an empty map for any path. */
class EmptyFindingsLoader {
  /**
   * The path is never read; every call returns a new empty map.
   */
  suspend operator fun invoke(path: Path): Map<Long, String> = emptyMap()
}
