package com.altatix.cli.controller.explain

import com.altatix.manim.environment.ProbeAttempt
import com.altatix.manim.environment.ProbeReport

/**
 * The part of a [ProbeReport] the controller shows: the headline readiness,
 * which interpreter/manim was found, and the advice for clearing any gaps.
 */
data class ManimStatus(
    val ready: Boolean,
    /** manim version, if an environment was found. */
    val version: String?,
    /** Python interpreter running manim, if an environment was found. */
    val python: String?,
    /** Whether the environment can produce video output. */
    val videos: Boolean,
    /** A TeX toolchain is present → MathTex / Tex available. */
    val latex: Boolean,
    /** Description of how the snippet's execution is confined. */
    val sandbox: String,
    /** Preconditions to clear before the next explain run. */
    val fixes: List<String>,
    /** Every probe attempt made. */
    val tried: List<ProbeAttempt>,
) {

    /**
     * latex is true whenever the environment reports any TeX value, so its contents are ignored.
     * With no environment, version and python are null and videos and latex are false. ready,
     * fixes and tried are copied from the report even then.
     */
    companion object {
        /** Builds a status from a probe report; missing environment fields fall back to null/false. */
        fun of(report: ProbeReport, sandbox: String): ManimStatus = ManimStatus(
            ready = report.ready,
            version = report.environment?.version,
            python = report.environment?.python?.toString(),
            videos = report.environment?.videos ?: false,
            latex = report.environment?.latex != null,
            sandbox = sandbox,
            fixes = report.fixes,
            tried = report.tried,
        )
    }
}
