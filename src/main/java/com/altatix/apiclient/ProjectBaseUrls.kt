/*
 * Offers running app addresses first, then every http(s) value of the saved environments. Trailing
 * slashes are trimmed, and distinct keeps each URL at its first place.
 */
package com.altatix.apiclient

/** Base URLs worth offering: the apps running now, then the environments' URL values. */
class ProjectBaseUrls(private val running: () -> List<String>, private val client: ApiClientManager) {
    fun suggestions(): List<String> {
        val saved = client.environments().flatMap { it.values.values }.filter { it.startsWith("http://") || it.startsWith("https://") }
        return (running() + saved).map { it.trimEnd('/') }.distinct()
    }
}
