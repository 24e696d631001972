/*
 * Values of the tools and keymaps panels: each language's tools with the version found or
 * installed, path and update flag, when the catalogue was checked, and keymaps that may name a
 * parent, with the keys bound to each action.
 */
package com.altatix.client.response

/** A tool of a language: [version] as found on the machine or installed here, [latest] from the catalogue. */
data class ToolResponse(
    val id: String,
    val name: String,
    val version: String?,
    val path: String?,
    val installed: Boolean,
    val latest: String?,
    val update: Boolean,
)

data class LanguageResponse(val id: String, val tools: List<ToolResponse>)

data class LanguagesResponse(val languages: List<LanguageResponse>, val checkedAt: Long?)

data class ShortcutResponse(val action: String, val keys: List<String>)

data class KeymapResponse(val name: String, val parent: String?, val shortcuts: List<ShortcutResponse>)

data class KeymapsResponse(val active: String?, val keymaps: List<KeymapResponse>)
