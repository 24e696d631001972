package com.altatix.cli.controller.review

import java.nio.file.Path

/**
 * The app names, keyed by id, served from the given root, or none when there is no root or nothing
 * is served there.
 */
suspend fun FindBugsController.appsLookup(preferred: Path?): Map<Long, String> {
    // No root means no serving call; the lookup is simply empty.
    if (preferred == null) return emptyMap()
    return serving(preferred) ?: emptyMap()
}
