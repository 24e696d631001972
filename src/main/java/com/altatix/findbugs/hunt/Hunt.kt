/*
 * Models a hunt as stored JSON: the plan, the skip reasons and an ordered log of entries. A line's
 * state, runs, issues and rewrite count are never stored; they are worked out from the plan and
 * the entries each time lines is read. lines is written to JSON but ignored when read back.
 * Entries carry their kind in an "entry" property so the log reads back as the right types.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.check.Level
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.run.CheckStatus
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** What happened in a hunt, in order: runs, facts learned, bugs reported. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "entry")
@JsonSubTypes(
    JsonSubTypes.Type(HuntEntry.Ran::class, name = "ran"),
    JsonSubTypes.Type(HuntEntry.Learned::class, name = "learned"),
    JsonSubTypes.Type(HuntEntry.Reported::class, name = "reported"),
)
/**
 * Each entry is written with "entry" set to ran, learned or reported and is read back by that
 * name.
 */
sealed interface HuntEntry {
    /** A run against one line of the plan, or several; [ts] stamps the test text it ran. */
    data class Ran(
        val check: String? = null,
        val checks: List<String> = emptyList(),
        val run: String? = null,
        val level: Level? = null,
        val flow: String? = null,
        val engine: Engine? = null,
        val status: CheckStatus = CheckStatus.BLOCKED,
        val error: String? = null,
        val failures: List<String> = emptyList(),
        val source: String = "",
        val startedAt: Long? = null,
        val ts: String = "",
    ) : HuntEntry {
        /**
         * A run covers a line named as its single check or listed in checks.
         */
        fun covers(id: String) = check == id || id in checks
    }

    data class Learned(val key: String = "", val kind: FactKind? = null, val fact: String = "", val revision: Int = 1, val run: String? = null) : HuntEntry

    data class Reported(val check: String? = null, val issue: String = "") : HuntEntry
}

/** One line of the plan with what its runs showed; [rewritten] counts the times its test changed between runs. */
data class HuntLine(
    val check: Check,
    val state: CheckState,
    val runs: List<String>,
    val skipped: String?,
    val issues: List<String>,
    val rewritten: Int,
) {
    /**
     * A shortcut to the check's id, left out of JSON.
     */
    @get:JsonIgnore
    val id: String get() = check.id
}

/** How an agent's turn of a hunt ended: "finished" or "interrupted", with why. */
data class HuntEnd(val state: String = "", val why: String? = null)

/** A hunt of one folder: the plan, the lines skipped with why, and what happened since. */
@JsonIgnoreProperties(value = ["lines"], allowGetters = true)
data class Hunt(
    val id: String,
    val root: String = "",
    val plan: List<Check> = emptyList(),
    val skipped: Map<String, String> = emptyMap(),
    val entries: List<HuntEntry> = emptyList(),
    val startedAt: Long = 0,
    val sessions: List<String> = emptyList(),
    val said: List<String> = emptyList(),
    val end: HuntEnd? = null,
) {
    /**
     * Worked out again on every read, filtering all entries once for each plan line.
     */
    val lines: List<HuntLine>
        get() = plan.map { check ->
            val ran = entries.filterIsInstance<HuntEntry.Ran>().filter { it.covers(check.id) }
            val why = skipped[check.id]
            // A skip wins over any run; otherwise the last covering run's status gives the state
            // by enum name, and a line with no runs is PLANNED. rewritten counts neighbouring runs
            // with different ts, so ts a,a,b,a gives 2.
            HuntLine(
                check = check,
                state = if (why != null) CheckState.SKIPPED else ran.lastOrNull()?.status?.let { CheckState.valueOf(it.name) } ?: CheckState.PLANNED,
                runs = ran.mapNotNull { it.run },
                skipped = why,
                issues = entries.filterIsInstance<HuntEntry.Reported>().filter { it.check == check.id }.map { it.issue },
                rewritten = ran.zipWithNext().count { (before, after) -> before.ts != after.ts },
            )
        }

    /**
     * The first line with the id, or null when the plan has none.
     */
    fun check(id: String): Check? = plan.firstOrNull { it.id == id }

    /** The lines whose test is this flow or one of these files. */
    fun linesFor(flow: String?, files: List<String>): List<HuntLine> =
        lines.filter { line -> line.check.test != null && (line.check.test == flow || line.check.test in files) }
}
