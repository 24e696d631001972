/*
 * Holds a parsed data file as a tree: DataTree pairs a format with a root DataNode whose children
 * nest the same way.
 */
package com.altatix.client.datatree

/** A data file's text; [name] or [format] (json, yaml, toml, properties, env, ini) tells how to read it. */
data class DataText(val text: String = "", val name: String = "", val format: String = "")

data class DataNode(val key: String, val type: String, val value: String? = null, val children: List<DataNode> = emptyList())

data class DataTree(val format: String, val root: DataNode)
