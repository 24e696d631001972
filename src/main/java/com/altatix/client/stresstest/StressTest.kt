/*
 * Values of the stress test page: the load a run applies, a saved plan wrapping it, the desk the
 * AI chat reads, and the events a run streams with running stats and a final report. Every
 * StressRun field has a default, so StressRun() is one user sending no requests for ten seconds
 * with no request cap.
 */
package com.altatix.client.stresstest

import com.altatix.client.apiclient.ApiClientSend

/** A load: [users] loops sending [requests] in turn for [seconds], or until [maxRequests] are sent. */
data class StressRun(
    val name: String = "Stress run",
    val requests: List<ApiClientSend> = emptyList(),
    val users: Int = 1,
    val seconds: Int = 10,
    val maxRequests: Int? = null,
)

data class StressPlanDocument(val id: String? = null, val name: String = "", val run: StressRun = StressRun(), val savedAt: Long? = null)

/** What the stress page shows, kept so the AI chat can read it. */
data class StressDesk(val plan: StressPlanDocument? = null, val lastRun: String? = null, val note: String? = null)

data class StressTarget(val method: String, val url: String)

/** A run event: "start", a "tick" each second, then "done" with the saved report; or one "error". */
data class StressEvent(val type: String, val stats: StressStats? = null, val report: StressReport? = null, val message: String? = null)

data class StressStats(val sent: Int, val failed: Int, val meanMillis: Long, val p95Millis: Long, val perSecond: Double)

data class StressReport(val id: String, val name: String, val startedAt: Long, val endedAt: Long, val stats: StressStats, val statuses: Map<String, Int>)
