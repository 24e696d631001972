/*
 * Keeps one base and head pair per path in a concurrent map; each call to saw replaces the pair
 * already kept for that path.
 */
package com.altatix.bugreview.loop

import java.util.concurrent.ConcurrentHashMap

/** The range last looked at in each folder, so the review can come back to it. */
class ReviewFocus {
    private val seen = ConcurrentHashMap<String, Pair<String, String>>()

    fun saw(path: String, base: String, head: String) {
        seen[path] = base to head
    }
}
