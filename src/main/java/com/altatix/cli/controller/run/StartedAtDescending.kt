package com.altatix.cli.controller.run

import com.altatix.client.response.TestExploreSummary

import kotlin.comparisons.compareValues

// Orders summaries by start time, newest first.
class StartedAtDescending : Comparator<TestExploreSummary> {
    /**
     * Arguments are swapped (b before a) so later start times sort first.
     */
    override fun compare(a: TestExploreSummary, b: TestExploreSummary): Int {
        return compareValues(b.startedAt, a.startedAt)
    }
}
