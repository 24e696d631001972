package com.altatix.cli.findbugs

import com.altatix.findbugs.run.RunEvidence

/** What a run hands back: its evidence, an id to resume, or a stop. */
sealed interface RunAnswer {
    /** Final answer: the evidence the run gathered. */
    data class Done(val evidence: RunEvidence) : RunAnswer

    /** Still running; the id names the run. */
    data class Going(val id: String) : RunAnswer

    /** Stopped before it finished; [id] may be absent. */
    data class Stopped(val id: String?) : RunAnswer
}
