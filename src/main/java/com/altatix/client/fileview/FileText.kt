package com.altatix.client.fileview

/** A file's text; [path] tells one dependency manifest from another. */
data class FileText(val text: String = "", val path: String = "")
