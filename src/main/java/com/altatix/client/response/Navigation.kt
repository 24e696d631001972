/*
 * Navigation values: the locations a name resolves to with a preview, one level of a call or type
 * hierarchy under its root in a direction, and a file's source with the graph's SymbolResponse
 * list.
 */
package com.altatix.client.response

data class NavigationLocation(val file: String, val line: Int, val character: Int, val endLine: Int, val preview: String)

data class NavigationResponse(val name: String, val locations: List<NavigationLocation>)

/** An entry of a call or type hierarchy; [id] expands it. */
data class HierarchyItem(val id: String, val name: String, val kind: String, val file: String, val line: Int)

data class HierarchyResponse(val root: HierarchyItem, val direction: String, val children: List<HierarchyItem>)

data class SourceResponse(val path: String, val language: String, val text: String, val symbols: List<SymbolResponse>)
