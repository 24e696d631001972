/*
 * Registers Ktor StatusPages handlers that turn exceptions thrown by feature modules into error
 * responses for the client. Each handler first checks whether the response has already been
 * committed, then builds an ErrorResponse from a code and the exception's message and sends it
 * with a status. Most handlers use a fixed module label as the code and the status the exception
 * carries. A few forward the exception's own code instead, AiFailure takes its status from the
 * private status function, workspace errors without a code fall back to plain text, and refactor
 * and code-writer errors append a capitalized hint. Because domainRefusals is an extension on
 * StatusPagesConfig, it has to be called inside a StatusPages configuration block.
 */
package com.altatix.cli

import com.altatix.agentreplay.ReplayException
import com.altatix.ai.AiFailure
import com.altatix.apiclient.ApiClientException
import com.altatix.apidoc.ApiDocException
import com.altatix.bugreview.requirement.ReviewRequirementException
import com.altatix.client.response.ErrorResponse
import com.altatix.cloud.CloudException
import com.altatix.codereview.CodeReviewException
import com.altatix.codewriter.CodeWriterException
import com.altatix.compiler.CompilerException
import com.altatix.completion.CompletionException
import com.altatix.course.CourseException
import com.altatix.dashboard.DashboardException
import com.altatix.datasource.DataSourceException
import com.altatix.debugger.DebuggerException
import com.altatix.demo.DemoException
import com.altatix.docker.DockerException
import com.altatix.findbugs.FindBugsException
import com.altatix.formatter.FormattingException
import com.altatix.http.json
import com.altatix.http.text
import com.altatix.idesettings.IdeSettingsException
import com.altatix.investigator.InvestigationException
import com.altatix.linter.LinterException
import com.altatix.livewire.LiveWireException
import com.altatix.manim.ManimException
import com.altatix.navigation.NavigationException
import com.altatix.observability.ObservationRefusal
import com.altatix.refactor.RefactorException
import com.altatix.runner.RunnerException
import com.altatix.scene.SceneException
import com.altatix.scenedirector.DirectorException
import com.altatix.slack.SlackException
import com.altatix.speech.SpeechException
import com.altatix.stamp.StampException
import com.altatix.stresstest.StressTestException
import com.altatix.terminal.TerminalException
import com.altatix.testpilot.TestPilotException
import com.altatix.toolchain.ToolchainException
import com.altatix.tracer.TracerException
import com.altatix.unittests.UnitTestRefusal
import com.altatix.vcs.VcsException
import com.altatix.warnings.SweepException
import com.altatix.workspace.WorkspaceException
import io.ktor.server.plugins.statuspages.StatusPagesConfig

/**
 * Maps each feature module's exception to its HTTP status and the standard `{ code, message }`
 * error body via StatusPages. Handlers skip responses that are already committed.
 */
internal fun StatusPagesConfig.domainRefusals() {
    // The code here is a string literal, so every InvestigationException reaches the client under
    // the same code, and only its message and status vary.
    exception<InvestigationException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("INVESTIGATION", e.message), e.status)
    }
    // The committed check matters because a response whose status and headers have already been
    // sent cannot be replaced by an error body.
    exception<ApiDocException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("API_DOC", e.message), e.status)
    }
    // The label "REQUESTS" does not follow the exception's class name, so clients must match on
    // this literal.
    exception<ApiClientException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("REQUESTS", e.message), e.status)
    }
    exception<StressTestException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("STRESS", e.message), e.status)
    }
    // This is the only handler here that can answer without a JSON body.
    exception<WorkspaceException> { call, e ->
        if (!call.response.isCommitted) {
            // Reading e.code into a local val lets Kotlin smart-cast it to non-null in the branch
            // below, which a direct property read may not allow.
            val code = e.code
            // For example, code "X" sends ErrorResponse("X", message) as JSON, while a null code
            // sends the bare message as text. Note that text takes the status first, while json
            // takes it last.
            if (code != null) call.json(ErrorResponse(code, e.message), e.status) else call.text(e.status, e.message)
        }
    }
    // This is the only handler whose status is not read from the exception: status(e) derives it
    // from the code. For example, "AI_RATE_LIMITED" gives 429 and an unlisted code gives 400.
    exception<AiFailure> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), status(e))
    }
    // Replay, VCS and code-review errors forward the exception's own code rather than a module
    // label.
    exception<ReplayException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), e.status)
    }
    exception<VcsException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), e.status)
    }
    exception<CodeReviewException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), e.status)
    }
    // The remaining fixed-label handlers follow the same pattern, so a new module's exception can
    // be added by copying one of them.
    exception<IdeSettingsException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("IDE_SETTINGS", e.message), e.status)
    }
    exception<TerminalException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("TERMINAL", e.message), e.status)
    }
    exception<TracerException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("TRACER", e.message), e.status)
    }
    exception<SceneException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("SCENE", e.message), e.status)
    }
    exception<CourseException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("COURSE", e.message), e.status)
    }
    // Data-source errors, like dashboard errors, forward the exception's own code, so the client
    // sees whatever code the module chose.
    exception<DataSourceException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), e.status)
    }
    exception<StampException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("STAMP", e.message), e.status)
    }
    exception<DirectorException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("DIRECTOR", e.message), e.status)
    }
    exception<ManimException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("MANIM", e.message), e.status)
    }
    // ObservationRefusal is handled exactly like the exception types despite its name.
    exception<ObservationRefusal> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("OBSERVABILITY", e.message), e.status)
    }
    exception<FindBugsException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("FIND_BUGS", e.message), e.status)
    }
    exception<ReviewRequirementException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("REVIEW_REQUIREMENTS", e.message), e.status)
    }
    exception<RunnerException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("RUNNER", e.message), e.status)
    }
    exception<DebuggerException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("DEBUGGER", e.message), e.status)
    }
    exception<LiveWireException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("LIVEWIRE", e.message), e.status)
    }
    exception<CompilerException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("COMPILER", e.message), e.status)
    }
    // SweepException is reported under "WARNINGS", which matches its package rather than its class
    // name.
    exception<SweepException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("WARNINGS", e.message), e.status)
    }
    exception<LinterException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("LINTER", e.message), e.status)
    }
    // UnitTestRefusal is likewise treated as an ordinary exception with its own status.
    exception<UnitTestRefusal> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("UNIT_TESTS", e.message), e.status)
    }
    exception<TestPilotException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("TESTPILOT", e.message), e.status)
    }
    exception<DemoException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("DEMO", e.message), e.status)
    }
    exception<SpeechException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("SPEECH", e.message), e.status)
    }
    exception<FormattingException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("FORMATTING", e.message), e.status)
    }
    exception<ToolchainException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("TOOLCHAIN", e.message), e.status)
    }
    // Dashboard errors forward e.code instead of a fixed label.
    exception<DashboardException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse(e.code, e.message), e.status)
    }
    exception<NavigationException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("NAVIGATION", e.message), e.status)
    }
    // Refactor errors may carry an optional hint, which is folded into the message text rather
    // than sent as a separate field.
    exception<RefactorException> { call, e ->
        if (!call.response.isCommitted) {
            // Only the hint's first character is uppercased, and a leading space separates it from
            // the message. For example, hint "rename first" becomes " Rename first", and a null
            // hint gives "" so the message is left unchanged.
            val hint = e.hint?.let { " " + it.replaceFirstChar { c -> c.uppercase() } } ?: ""
            // The client receives the message and hint joined as one string under the code
            // "REFACTOR".
            call.json(ErrorResponse("REFACTOR", e.message + hint), e.status)
        }
    }
    // Completion, cloud, docker and slack errors below use fixed labels and the exception's own
    // status.
    exception<CompletionException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("COMPLETION", e.message), e.status)
    }
    exception<CloudException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("CLOUD", e.message), e.status)
    }
    exception<DockerException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("DOCKER", e.message), e.status)
    }
    exception<SlackException> { call, e ->
        if (!call.response.isCommitted) call.json(ErrorResponse("SLACK", e.message), e.status)
    }
    // The code-writer handler mirrors the refactor handler's hint handling.
    exception<CodeWriterException> { call, e ->
        if (!call.response.isCommitted) {
            // The same capitalization rule applies: a null hint adds nothing, and a present hint
            // is prefixed with a space.
            val hint = e.hint?.let { " " + it.replaceFirstChar { c -> c.uppercase() } } ?: ""
            // Unlike the module labels used elsewhere, this code is "CODE_WRITE_REFUSED", so
            // clients must match on this exact string.
            call.json(ErrorResponse("CODE_WRITE_REFUSED", e.message + hint), e.status)
        }
    }
}

// HTTP status for an AI failure code; unknown codes map to 400.
private fun status(e: AiFailure): Int = when (e.code) {
    "WALKTHROUGH_NOT_FOUND", "AI_CONVERSATION_NOT_FOUND",
    "AI_TURN_NOT_FOUND", "AGENT_TURN_NOT_FOUND",
    -> 404
    "AI_PROVIDER_UNAVAILABLE", "AGENT_CLI_NOT_FOUND", "AI_OFF" -> 503
    "AI_RATE_LIMITED" -> 429
    "AI_PROVIDER_AUTH" -> 401
    "AGENT_BUSY", "AGENT_APPROVAL_GONE", "AGENT_IDLE", "AGENT_REVERT_STALE", "AI_TURN_IN_PROGRESS", "AGENT_NO_STEER" -> 409
    "AGENT_NOT_FOUND", "AGENT_REVERT_GONE" -> 404
    else -> 400
}
