/*
 * Picks a Role for a deployable by testing its lowercased text, its ports, its platform, its URL
 * and its container flag in a fixed order.
 */
package com.altatix.livewire.read

import com.altatix.livewire.model.Role

/** Guesses a role from what a deployable runs and where it answers. */
object RoleReader {
    private val DATABASE = Regex("postgres|mysql|mariadb|mongo|sqlite")
    private val CACHE = Regex("redis|memcache|valkey")
    private val WORKER = Regex("worker|queue|celery|cron|consumer|scheduler")
    private val WEB = Regex("vite|webpack|next dev|react-scripts|ng serve|frontend|\\bweb\\b")

    fun guess(platform: String?, text: String, ports: List<Int>, url: String?, container: Boolean): Role {
        val words = text.lowercase()
        // The first match wins, so text naming both postgres and worker gives DATABASE. A
        // deployable that matches no words is API when it has a URL, any port or a container, and
        // OTHER otherwise.
        return when {
            DATABASE.containsMatchIn(words) || 5432 in ports || 3306 in ports -> Role.DATABASE
            CACHE.containsMatchIn(words) || 6379 in ports -> Role.CACHE
            WORKER.containsMatchIn(words) -> Role.WORKER
            WEB.containsMatchIn(words) || platform == "web" -> Role.WEB
            url != null || ports.isNotEmpty() || container -> Role.API
            else -> Role.OTHER
        }
    }
}
