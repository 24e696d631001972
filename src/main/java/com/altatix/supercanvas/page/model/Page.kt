/*
 * A page's versions, with the current html and the count derived from them.
 */
package com.altatix.supercanvas.page.model

/** A page of [root] with every version it has had, oldest first. */
data class Page(val id: String = "", val title: String = "", val root: String = "", val versions: List<String> = emptyList()) {
    /**
     * Empty when there are no versions.
     */
    val html: String get() = versions.lastOrNull().orEmpty()
    /**
     * Equals the count, so undo to version - 1 drops the newest.
     */
    val version: Int get() = versions.size
}

/** A new version of the page; undo reads only [version], the one to go back to. */
data class PageSave(val title: String = "", val root: String = "", val html: String = "", val version: Int = 0)

data class PageChange(val ask: String = "", val model: String? = null, val thinking: String? = null)
