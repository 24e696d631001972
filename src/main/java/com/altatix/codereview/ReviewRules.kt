/*
 * Holds three kinds of per-repository review settings, kept as JSON files in the data folder.
 * ReviewRules is a plain list of titled rules that drafts quote. RuleTuning keeps a profile, the
 * model's pending proposal for it, and regex rules. ChangeAnalysis runs those regex rules over a
 * range's added lines and stores the model's verdicts on what they find. Each store rewrites its
 * whole file on every change, under a lock on its own instance.
 */
package com.altatix.codereview

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.client.response.AnalysisResponse
import com.altatix.client.response.CustomRule
import com.altatix.client.response.Finding
import com.altatix.client.response.RepoRulesResponse
import com.altatix.client.response.ReviewRule
import com.altatix.client.response.RuleProfile
import java.nio.file.Path
import java.util.UUID
import tools.jackson.core.type.TypeReference

/** The team's review rules, which every draft is written against. */
class ReviewRules internal constructor(data: Path) {
    private val files = JsonFiles(data)

    /**
     * No saved file gives no rules.
     */
    fun rules(): List<ReviewRule> = files.read(FILE, TYPE) { emptyList() }

    fun saveRule(request: ReviewRuleRequest): List<ReviewRule> = synchronized(this) {
        if (request.title.isBlank() || request.text.isBlank()) throw CodeReviewException("REVIEW_RULE", "A rule needs a title and its text.")
        // A blank or missing id makes a new rule; a known id replaces that rule in place and keeps
        // its position.
        val rule = ReviewRule(request.id?.ifBlank { null } ?: UUID.randomUUID().toString(), request.title.trim(), request.text.trim())
        val all = rules()
        (if (all.any { it.id == rule.id }) all.map { if (it.id == rule.id) rule else it } else all + rule).also { files.write(FILE, it) }
    }

    /**
     * An unknown id leaves the list as it was, though the list is still written.
     */
    fun deleteRule(id: String): List<ReviewRule> = synchronized(this) { rules().filterNot { it.id == id }.also { files.write(FILE, it) } }

    private companion object {
        const val FILE = "review-rules.json"
        val TYPE = object : TypeReference<List<ReviewRule>>() {}
    }
}

/**
 * A proposal waits until it is approved or cleared; the approved one is the profile.
 */
internal data class Tuning(val profile: RuleProfile? = null, val proposal: RuleProfile? = null, val rules: List<CustomRule> = emptyList())

/** The repository's analysis: a profile of what matters to it, and custom rules that look for patterns. */
class RuleTuning internal constructor(private val review: CodeReviewManager, data: Path) {
    private val files = JsonFiles(data)

    fun repoRules(): RepoRulesResponse = load().let { RepoRulesResponse(it.profile, it.proposal, it.rules) }

    /** The model reads the repository's files and recent commits and proposes what to look out for. */
    suspend fun proposeProfile(): RepoRulesResponse {
        val command = review.git.command()
        // Only the first 300 tracked paths and the last 30 commit subjects go to the model, which
        // keeps the prompt bounded.
        val listed = command.read("ls-files").lines().take(300).joinToString("\n")
        val log = command.run("log", "-30", "--format=%s").out
        val answer = review.ask(INSTRUCTIONS, "List, one per line, what reviews of this repository should look out for.\n\nFiles:\n$listed\n\nRecent commits:\n$log")
        // Leading dashes, asterisks and spaces are stripped, so `- Check nulls` becomes `Check
        // nulls`. The proposal replaces any earlier one and leaves the approved profile alone.
        val rules = answer.lines().map { it.trim().trimStart('-', '*', ' ') }.filter { it.isNotBlank() }
        update { it.copy(proposal = RuleProfile(rules, "")) }
        return repoRules()
    }

    fun approveProfile(request: RuleProfileRequest): RepoRulesResponse {
        if (request.rules.none { it.isNotBlank() }) throw CodeReviewException("RULE_PROFILE", "A profile needs at least one rule.")
        // Blank rules are dropped, and approving discards the pending proposal.
        update { it.copy(profile = RuleProfile(request.rules.filter { r -> r.isNotBlank() }, request.notes), proposal = null) }
        return repoRules()
    }

    fun clearProfile(): RepoRulesResponse = update { it.copy(profile = null, proposal = null) }.let { repoRules() }

    /** A custom rule the model writes from a description; it is saved only when the person saves it. */
    suspend fun draftRule(request: CustomRuleDraftRequest): CustomRule {
        if (request.description.isBlank()) throw CodeReviewException("CUSTOM_RULE", "Describe what the rule should find.")
        val answer = review.ask(INSTRUCTIONS, "Write a Java regular expression that finds this in added lines of code, on a line of its own " +
            "starting `PATTERN:`, then a one-line message starting `MESSAGE:`.\n\n${request.description}")
        // The first `PATTERN:` line wins, with backticks trimmed. If it is missing or doesn't
        // compile, the description itself, escaped, becomes a literal pattern.
        val pattern = answer.lines().firstOrNull { it.trim().startsWith("PATTERN:") }?.substringAfter("PATTERN:")?.trim()?.trim('`')
            ?.takeIf { runCatching { Regex(it) }.isSuccess } ?: Regex.escape(request.description.trim())
        val message = answer.lines().firstOrNull { it.trim().startsWith("MESSAGE:") }?.substringAfter("MESSAGE:")?.trim() ?: request.description.trim()
        // The empty id marks a rule not yet saved, and saving gives it one. The title is the
        // description cut to 80 characters.
        return CustomRule("", request.description.trim().take(80), pattern, message)
    }

    fun saveCustomRule(request: CustomRuleRequest): RepoRulesResponse {
        if (request.title.isBlank() || request.pattern.isBlank()) throw CodeReviewException("CUSTOM_RULE", "A rule needs a title and a pattern.")
        // The pattern is compiled here, so every saved pattern is one that compiles.
        runCatching { Regex(request.pattern) }.onFailure { throw CodeReviewException("CUSTOM_RULE", "The pattern is not a regular expression: ${it.message}") }
        // A blank message falls back to the title.
        val rule = CustomRule(request.id?.ifBlank { null } ?: UUID.randomUUID().toString(), request.title.trim(), request.pattern, request.message.ifBlank { request.title }.trim())
        // Saving with an existing id removes the old rule and appends the new one, so an edited
        // rule moves to the end.
        update { t -> t.copy(rules = t.rules.filterNot { it.id == rule.id } + rule) }
        return repoRules()
    }

    fun deleteCustomRule(id: String): RepoRulesResponse = update { t -> t.copy(rules = t.rules.filterNot { it.id == id }) }.let { repoRules() }

    internal fun load(): Tuning = files.read(FILE, TYPE) { Tuning() }

    private fun update(change: (Tuning) -> Tuning) = synchronized(this) { change(load()).also { files.write(FILE, it) } }

    private companion object {
        const val FILE = "tuning.json"
        val TYPE = object : TypeReference<Tuning>() {}
        const val INSTRUCTIONS = "You tune code review for one repository. Answer with just what is asked."
    }
}

/** The custom rules run on a change's added lines, and the model's triage of what they find. */
class ChangeAnalysis internal constructor(private val review: CodeReviewManager, data: Path) {
    /**
     * Verdicts sit in a `triage` folder, one map per range from finding id to verdict.
     */
    private val files = JsonFiles(data.resolve("triage"))

    suspend fun analysis(base: String?, head: String?): AnalysisResponse {
        val r = review.range(base, head)
        val rules = review.tuning.load().rules
        // Verdicts saved by triage are joined back by id, so a verdict stays attached only while
        // its rule, path and line are unchanged.
        val verdicts = files.read(CodeReviewManager.key(r.base, r.head) + ".json", VERDICTS) { emptyMap() }
        val findings = ArrayList<Finding>()
        var path = ""
        var line = 0
        // Walks the zero-context diff: a hunk header gives the head line of the added lines after it.
        for (text in review.git.command().read("diff", "-U0", r.from, *listOfNotNull(r.head).toTypedArray()).lines()) {
            when {
                // The new-side header names the file, as in `+++ b/src/A.kt` giving `src/A.kt`.
                text.startsWith("+++ ") -> path = text.removePrefix("+++ ").removePrefix("b/")
                text.startsWith("@@") -> line = HUNK.find(text)?.groupValues?.get(1)?.toInt() ?: 0
                text.startsWith("+") -> {
                    val added = text.drop(1)
                    // Each added line is tested against every rule, so one line may match several
                    // rules and give several findings.
                    rules.filter { Regex(it.pattern).containsMatchIn(added) }.forEach { rule ->
                        val id = "${rule.id}:$path:$line"
                        findings += Finding(id, rule.title, path, line, added.trim(), rule.message, verdicts[id])
                    }
                    // With no context lines, only added lines take new-side lines, so counting
                    // them from the hunk's start gives each one's line: 12, then 13, then 14.
                    line++
                }
            }
        }
        return AnalysisResponse(r.base, r.head, findings)
    }

    /** Asks the model which findings are real; its `id: real|noise` lines become their verdicts. */
    suspend fun triage(base: String?, head: String?): AnalysisResponse {
        val found = analysis(base, head)
        // With nothing found, the model is not asked and no verdicts are written.
        if (found.findings.isEmpty()) return found
        val answer = review.ask("You triage static-analysis findings. Answer with just what is asked.",
            "For each finding answer one line `id: real` or `id: noise`.\n\n" + found.findings.joinToString("\n") { "${it.id} ${it.path}:${it.line} ${it.message}: ${it.text}" })
        val verdicts = found.findings.associate { f ->
            f.id to (answer.lines().firstOrNull { it.contains(f.id) }?.let { if ("noise" in it.substringAfter(f.id)) "noise" else "real" } ?: "unsure")
        }
        // The whole map is rewritten, replacing any earlier triage of this range.
        files.write(CodeReviewManager.key(found.base, found.head) + ".json", verdicts)
        return found.copy(findings = found.findings.map { it.copy(verdict = verdicts[it.id]) })
    }

    private companion object {
        val VERDICTS = object : TypeReference<Map<String, String>>() {}
        val HUNK = Regex("\\+(\\d+)")
    }
}
