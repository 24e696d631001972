package com.altatix.client.investigator

// An investigation looks for the cause of a reported incident in a folder (root).

data class EvidenceItem(val kind: String, val text: String, val name: String? = null, val at: Long = 0)
/**
 * Shapes of the incident investigator, all scoped by root. A SceneRequest turns a report into the
 * files and commits it points at, an InvestigationRequest opens a case with evidence, and later
 * requests name that case by id to engage, rule on or check a suspect, or add a note. An
 * Investigation bundles its analysis, evidence and a CaseReview of suspects.
 */
data class SceneRequest(val root: String = "", val report: String = "")
data class InvestigationRequest(val root: String = "", val report: String = "", val evidence: List<EvidenceItem> = emptyList())
data class InvestigationIdRequest(val root: String = "", val id: String = "")
data class EngageRequest(val root: String = "", val id: String = "", val question: String = "")
/** [verdict] is confirmed, ruled-out or null to take it back. */
data class VerdictRequest(val root: String = "", val id: String = "", val suspect: String = "", val verdict: String? = null)
data class CheckRequest(val root: String = "", val id: String = "", val suspect: String = "")
data class CaseNoteRequest(val root: String = "", val id: String = "", val text: String = "")

/** The files and recent commits a report points at. */
data class SceneResponse(val root: String, val files: List<String>, val commits: List<String>)
/**
 * file and line are nullable, so a root cause can be stated without a place in the code.
 */
data class RootCause(val statement: String, val file: String?, val line: Int?)
data class Analysis(val title: String, val rootCause: RootCause?)
/**
 * A null verdict means no ruling; VerdictRequest sets or clears it.
 */
data class Suspect(val file: String, val reason: String, val verdict: String? = null)
data class CaseReview(val suspects: Map<String, Suspect>)
data class Investigation(
    val id: String, val root: String, val report: String, val state: String, val createdAt: Long,
    val analysis: Analysis, val review: CaseReview, val evidence: List<EvidenceItem>,
)
data class InvestigationSummary(val id: String, val title: String, val state: String, val createdAt: Long, val decided: Int)
/**
 * hasMore tells the caller that another page of summaries follows.
 */
data class InvestigationPage(val items: List<InvestigationSummary>, val hasMore: Boolean)
data class InvestigationProgress(val root: String, val id: String, val state: String, val message: String)
