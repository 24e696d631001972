/*
 * Bodies for navigation and for call or type hierarchies; an expand request opens a hierarchy item
 * by id in one direction.
 */
package com.altatix.client.request

/** A place in a file: [line] counts from 1, [character] from 0; [text] is the editor's unsaved buffer. */
data class NavigationRequest(val file: String, val line: Int, val character: Int, val text: String? = null)

/** [direction] is callers or callees (calls), supertypes or subtypes (types). */
data class HierarchyRequest(val file: String, val line: Int, val character: Int, val direction: String = "callers", val text: String? = null)

/**
 * direction defaults to callers, as in HierarchyRequest.
 */
data class HierarchyExpandRequest(val id: String, val direction: String = "callers")
