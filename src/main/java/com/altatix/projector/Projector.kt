/*
 * Turns a review of the changes between two revisions into one summary: totals of files, added and
 * deleted lines and commits, and the same totals per top folder, largest first.
 */
package com.altatix.projector

import com.altatix.changes.ChangeManager
import com.altatix.client.response.ProjectorArea
import com.altatix.client.response.ProjectorSummary

/** A change at a glance, for a shared screen: how big it is and which top folders it touches. */
class Projector(private val changes: ChangeManager) {

    suspend fun summary(base: String?, head: String?): ProjectorSummary {
        // Blank revisions are passed on as null, the same as missing ones.
        val review = changes.review(base?.ifBlank { null }, head?.ifBlank { null })
        // A path with no slash, such as build.gradle, falls under "."; src/a/B.kt falls under src.
        val areas = review.files.groupBy { it.path.substringBefore('/', ".") }
            .map { (folder, files) -> ProjectorArea(folder, files.size, files.sumOf { it.added }, files.sumOf { it.deleted }) }
            .sortedByDescending { it.added + it.deleted }
        return ProjectorSummary(review.base, review.head, review.files.size, review.files.sumOf { it.added }, review.files.sumOf { it.deleted }, review.commits.size, areas)
    }
}
