/*
 * Keeps each folder's facts as one JSON list and reports every fact with a state worked out from
 * the run history at read time, not from what was stored. learn and forget re-read and rewrite the
 * whole list inside Stored.lock. list reads without the lock and asks the history about each
 * fact's run on every call, so a fact's state changes as soon as its run is re-saved.
 */
package com.altatix.findbugs.knowledge

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.Stored
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunHistory
import java.nio.file.Path

/** What a fact is about. */
enum class FactKind { ONBOARDING, SIGN_IN, NAVIGATION, DATA, SETUP, RULE, QUIRK }

/** Something a hunt learned about the app, with the run that showed it. */
data class Fact(
    val key: String = "",
    val kind: FactKind = FactKind.QUIRK,
    val fact: String = "",
    val steps: List<String> = emptyList(),
    val run: String? = null,
    val proof: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val revision: Int = 1,
    val source: String? = null,
    val created: Long = 0,
    val seen: Long = 0,
    val uses: Int = 0,
    val by: String? = null,
)

/** A kept fact with whether it still holds: HOLDS when its run passed, DOUBTED when it did not, UNPROVEN without one; [since] when that was seen. */
data class KnownFact(val fact: Fact = Fact(), val state: String = "UNPROVEN", val since: Long? = null)

/** Each folder's facts, in `<data>/knowledge/<folder key>.json`. */
class Knowledge(private val data: Path, private val history: RunHistory) {
    fun list(root: Path): List<KnownFact> = facts(root).map { fact ->
        val run = fact.run?.let(history::find)
        when {
            // A fact with no run, or with a run id the history cannot find (including one that
            // fails its id pattern), is UNPROVEN as of its own last update.
            run == null -> KnownFact(fact, "UNPROVEN", fact.updatedAt)
            // Only a PASSED run makes a fact hold; FAILED and BLOCKED runs both make it DOUBTED,
            // dated by the run's end, which is null if the run never recorded one.
            run.status == CheckStatus.PASSED -> KnownFact(fact, "HOLDS", run.endedAt)
            else -> KnownFact(fact, "DOUBTED", run.endedAt)
        }
    }

    /** Keeps the facts; a known key is updated, its revision raised when what it says changed. */
    fun learn(root: Path, facts: List<Fact>, by: String? = null): List<KnownFact> {
        // Both checks cover the whole batch before anything is read or written, so one bad fact
        // rejects all of them and leaves the file as it was.
        if (facts.any { !KEY.matches(it.key) }) throw FindBugsException(400, "Each fact needs a key of letters, digits, '.', '_' or '-'.")
        if (facts.any { it.fact.isBlank() }) throw FindBugsException(400, "Each fact needs the fact itself.")
        val now = System.currentTimeMillis()
        synchronized(Stored.lock) {
            // Keys stay unique in the file; a key repeated later in the same batch is treated as
            // an update of the earlier one.
            val kept = facts(root).associateBy { it.key }.toMutableMap()
            for (fact in facts) {
                val before = kept[fact.key]
                // proof is the run's status name at learning time, such as "PASSED"; list ignores
                // it and asks the history afresh.
                val proof = fact.run?.let(history::find)?.status?.name
                kept[fact.key] = when {
                    // A new key starts at revision 1; each real change then adds one (1, 2, 3)
                    // while createdAt stays the first time.
                    before == null -> fact.copy(createdAt = now, updatedAt = now, revision = 1, proof = proof, by = by ?: fact.by)
                    // An unchanged fact is kept exactly as stored, so its updatedAt, proof and by
                    // stay old even if the run's verdict or the caller differ now.
                    before.fact == fact.fact && before.steps == fact.steps && before.kind == fact.kind && before.run == fact.run -> before
                    else -> fact.copy(createdAt = before.createdAt, updatedAt = now, revision = before.revision + 1, proof = proof, by = by ?: fact.by)
                }
            }
            // The map keeps insertion order, so existing facts keep their places and new keys go
            // at the end.
            Stored.write(file(root), kept.values.toList())
        }
        // Read back outside the lock, so another learn that ran meanwhile may already show in the
        // result.
        return list(root)
    }

    fun forget(root: Path, key: String): Boolean = synchronized(Stored.lock) {
        val facts = facts(root)
        val left = facts.filter { it.key != key }
        // The file is rewritten only when the key was there; the result is true exactly then and
        // false for an unknown key.
        if (left.size != facts.size) Stored.write(file(root), left)
        left.size != facts.size
    }

    private fun facts(root: Path): List<Fact> = Stored.readList(file(root), Fact::class.java)

    private fun file(root: Path): Path = data.resolve("knowledge").resolve(Stored.key(root))

    private companion object {
        // 1 to 80 characters, so the default empty key always fails.
        val KEY = Regex("[A-Za-z0-9._-]{1,80}")
    }
}
