/*
 * Shapes of the rule linter: rules are saved as YAML and deleted by id, a scan request picks
 * folders, and a LintScan reports its progress as scanned out of total together with its findings.
 */
package com.altatix.client.linter

data class LintRuleSaveRequest(val yaml: String)

data class LintRuleDeleteRequest(val id: String)

/** [dirs] are folders of the open folder; empty scans all of it. */
data class LintScanRequest(val dirs: List<String> = emptyList())

/**
 * Carries the full saved yaml beside the id, language, severity and message.
 */
data class LintRule(val id: String, val language: String, val severity: String, val message: String, val yaml: String)

data class LintFinding(val rule: String, val file: String, val line: Int, val character: Int, val severity: String, val message: String, val text: String)

/** [state] is idle, running, done, stopped or failed. */
data class LintScan(
    val id: String,
    val state: String,
    val dirs: List<String>,
    val scanned: Int,
    val total: Int,
    val findings: List<LintFinding>,
    val error: String? = null,
)
