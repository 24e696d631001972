package com.altatix.linter

import com.altatix.assistant.JsonFiles
import com.altatix.client.linter.LintFinding
import com.altatix.client.linter.LintRule
import com.altatix.client.linter.LintScan
import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Lint rules written in YAML in the manner of ast-grep (`id`, `language`, `severity`, `message`,
 * `rule: {pattern: …}` or `rule: {regex: …}`), kept in [dir]/rules.json, and scans of the open
 * folder with them, one at a time, followed through [scans].
 */
class LinterManager(
    private val dir: Path,
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
    private val scope: CoroutineScope,
) {
    private val lock = Mutex()
    private val store = JsonFiles(dir)
    private val state = MutableStateFlow(LintScan("", "idle", emptyList(), 0, 0, emptyList()))
    @Volatile private var job: Job? = null

    val scans: StateFlow<LintScan> = state

    suspend fun rules(): List<LintRule> = withContext(Dispatchers.IO) { store.read(RULES, object : TypeReference<List<LintRule>>() {}) { emptyList() } }

    /** Adds the rule, or replaces the one of the same id. */
    suspend fun save(yaml: String): LintRule = lock.withLock {
        val rule = parse(yaml).first
        write(rules().filter { it.id != rule.id } + rule)
        rule
    }

    suspend fun delete(id: String): List<LintRule> = lock.withLock {
        val rules = rules()
        if (rules.none { it.id == id }) throw LinterException(404, "There is no rule $id.")
        rules.filter { it.id != id }.also { write(it) }
    }

    fun current(): LintScan = state.value

    /** Starts a scan of [dirs] (all of the folder when empty), stopping one that runs. */
    suspend fun start(dirs: List<String>): LintScan {
        val root = root() ?: throw LinterException(409, "No folder is open.")
        val rules = rules().map { it to parse(it.yaml).second }
        if (rules.isEmpty()) throw LinterException(409, "There are no rules to scan with.")
        job?.cancel()
        val prefixes = dirs.map { it.trim('/') }.filter { it.isNotEmpty() }
        val targets = files().filter { path -> (prefixes.isEmpty() || prefixes.any { path.startsWith("$it/") }) && rules.any { it.first.language == languageOf(path) } }
        val scan = LintScan(UUID.randomUUID().toString(), "running", dirs, 0, targets.size, emptyList())
        state.value = scan
        job = scope.launch(Dispatchers.IO) {
            val findings = mutableListOf<LintFinding>()
            try {
                targets.forEachIndexed { at, path ->
                    ensureActive()
                    val text = runCatching { Files.readString(root.resolve(path)) }.getOrNull()
                    if (text != null) for ((rule, pattern) in rules) if (rule.language == languageOf(path)) findings += find(rule, pattern, path, text)
                    state.value = scan.copy(scanned = at + 1, findings = findings.toList())
                }
                state.value = scan.copy(state = "done", scanned = targets.size, findings = findings.toList())
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                state.value = scan.copy(state = "failed", findings = findings.toList(), error = e.message)
            }
        }
        return scan
    }

    fun stop(): LintScan {
        job?.cancel()
        state.value.takeIf { it.state == "running" }?.let { state.value = it.copy(state = "stopped") }
        return state.value
    }

    private fun find(rule: LintRule, pattern: Regex, path: String, text: String) = pattern.findAll(text).filter { it.value.isNotEmpty() }.map {
        val before = text.substring(0, it.range.first)
        val line = before.count { c -> c == '\n' } + 1
        LintFinding(rule.id, path, line, it.range.first - before.lastIndexOf('\n') - 1, rule.severity, rule.message, it.value.lines().first().trim())
    }.toList()

    /** Reads and checks a rule; its matcher with it. */
    private fun parse(yaml: String): Pair<LintRule, Regex> {
        val node: JsonNode = try {
            YAML.readTree(yaml)
        } catch (e: Exception) {
            throw LinterException(400, "The rule is not YAML: ${e.message?.lineSequence()?.first()}")
        }
        fun text(name: String) = node[name]?.takeIf { it.isString }?.asString()?.trim()
        val id = text("id")?.takeIf { ID.matches(it) } ?: throw LinterException(400, "A rule needs an id of letters, digits, - and _.")
        val language = text("language")?.lowercase() ?: throw LinterException(400, "Rule $id names no language.")
        val severity = text("severity") ?: "warning"
        if (severity !in SEVERITIES) throw LinterException(400, "Rule $id: severity is one of $SEVERITIES.")
        val rule = node["rule"] ?: throw LinterException(400, "Rule $id has no rule: with a pattern or a regex.")
        val matcher = try {
            rule["pattern"]?.asString()?.let(::patternRegex) ?: rule["regex"]?.asString()?.let { Regex(it, RegexOption.MULTILINE) }
        } catch (e: IllegalArgumentException) {
            throw LinterException(400, "Rule $id: ${e.message?.lineSequence()?.first()}")
        } ?: throw LinterException(400, "Rule $id has no rule: with a pattern or a regex.")
        return LintRule(id, language, severity, text("message") ?: id, yaml) to matcher
    }

    private suspend fun write(rules: List<LintRule>) = withContext(Dispatchers.IO) { store.write(RULES, rules) }

    private companion object {
        const val RULES = "rules.json"
        val YAML = YAMLMapper()
        val ID = Regex("[A-Za-z0-9_-]+")
        val SEVERITIES = setOf("error", "warning", "info", "hint")
        val TOKENS = Regex("\\$\\$\\$\\w*|\\$[A-Z_][A-Z0-9_]*|\\s+|.", RegexOption.DOT_MATCHES_ALL)
        // What a metavariable stands for: whole words without separators, brackets kept balanced one deep, not blank at either end.
        private const val PART = "(?:[^\\s(),;{}]|\\([^()\\n]*\\))"
        const val EXPRESSION = "(?<![\\w$])$PART(?:(?:[^(),;{}\\n]|\\([^()\\n]*\\))*?$PART)?(?![\\w$])"

        fun languageOf(path: String) = SourceParser.languageOf(path) ?: mapOf("ts" to "typescript", "tsx" to "typescript", "go" to "go", "rs" to "rust")[path.substringAfterLast('.')]

        /** An ast-grep-like pattern as a regex: `$X` a piece of code, the same again when repeated; `$$$` anything; spaces optional. */
        fun patternRegex(pattern: String): Regex {
            val seen = HashSet<String>()
            val body = TOKENS.findAll(pattern.trim()).joinToString("") { token ->
                val value = token.value
                when {
                    value.startsWith("$$$") -> "[\\s\\S]*?"
                    value.startsWith("$") -> {
                        val name = "m" + value.filter { it.isLetterOrDigit() }
                        if (seen.add(name)) "(?<$name>$EXPRESSION)" else "\\k<$name>(?![\\w$])"
                    }
                    value.isBlank() -> "\\s*"
                    else -> Regex.escape(value)
                }
            }
            return Regex((if (pattern.trim().first().isLetterOrDigit()) "(?<![\\w$])" else "") + body)
        }
    }
}
