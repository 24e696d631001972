/*
 * Requests and answers for checking a README against its folder claim by claim, and for fixing a
 * diagram given its error text.
 */
package com.altatix.client.readme

/**
 * path defaults to README.md when only text is sent.
 */
data class ReadmeClaims(val text: String = "", val path: String = "README.md")

/** One statement of a README checked against the folder; [line] counts from 1. */
data class ReadmeClaim(val line: Int, val kind: String, val claim: String, val holds: Boolean, val detail: String)

data class ReadmeCheck(val claims: List<ReadmeClaim>)

data class DiagramFix(val diagram: String = "", val error: String = "")

data class FixedDiagram(val diagram: String, val changed: Boolean)
