package com.altatix.cli.controller.run

import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestExploreSummary
import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.TestPilot
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.project.Projects
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.Parameters
import java.nio.file.Path

/**
 * root is read on every call, so a folder opened or closed later is seen without a new controller.
 */
public class TestPilotController(
    private val projects: Projects,
    private val pilot: TestPilot,
    /** The open folder, null when no folder is open. */
    private val root: () -> Path?,
) {
    /** 409 unless a folder is open. */
    private fun folder(): Path = root() ?: throw TestPilotException(409, "Open a folder to test its app.")

    /** Resolves a project reference to its id. */
    private suspend fun project(parameters: Parameters): String = projects.get(parameters["project"].orEmpty()).id

    /** The resolved project id, or null when the reference can't be resolved. */
    private suspend fun known(parameters: Parameters): String? = runCatching { project(parameters) }.getOrNull()

    /** A test case, scoped to the resolved project — a case of another project is a 404. */
    private suspend fun case(parameters: Parameters): TestCaseResponse {
        val project = project(parameters)
        // The case is fetched by id alone, so the project comparison below is what scopes it.
        val case = pilot.case(parameters["id"].orEmpty())
        return case.takeIf { it.project == project }
            ?: throw TestPilotException(404, "This project has no test case ${parameters["id"]}.")
    }

    private fun summary(scan: TestScanResponse): TestExploreSummary {
        // A scan without coverage reports a total and matched of zero. With 5 use cases of which 2
        // are in state "walked", total is 5 and matched is 2.
        val useCases = scan.coverage?.useCases
        return TestExploreSummary(
            id = scan.id,
            runType = "web",
            target = scan.target,
            name = null,
            origin = scan.origin,
            state = scan.state,
            startedAt = scan.startedAt,
            endedAt = scan.endedAt,
            total = useCases?.size ?: 0,
            matched = useCases?.count { it.state == "walked" } ?: 0,
        )
    }

    /**
     * API runs count a use case as matched only when its verdict is "confirmed". Only this summary
     * sets a call count and a name.
     */
    private fun summary(explore: TestApiExploreResponse): TestExploreSummary =
        TestExploreSummary(
            id = explore.id,
            runType = "api",
            target = explore.target,
            name = explore.name,
            origin = explore.origin,
            state = explore.state,
            startedAt = explore.startedAt,
            endedAt = explore.endedAt,
            total = explore.useCases.size,
            matched = explore.useCases.count { it.verdict == "confirmed" },
            calls = explore.calls.size,
        )

    /**
     * The byte cap is 4 MiB (4,194,304 bytes), next to a capacity of four.
     */
    private companion object {
        /** The outbox policy for streams: on overflow the oldest messages are dropped. */
        val STREAM: OutboxPolicy = OutboxPolicy(capacity = 4, bytes = 4L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
