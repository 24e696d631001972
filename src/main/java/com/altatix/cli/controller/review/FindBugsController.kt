package com.altatix.cli.controller.review

import com.altatix.agent.AgentManager
import com.altatix.codewriter.CodeWriter
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.setup.SetupCheck
import java.nio.file.Path

/**
 * HTTP surface for the Find Bugs modal, served under [API].
 *
 * @param findBugs service layer.
 * @param setup setup-directory inspector.
 * @param agents agent manager that runs the Setup and task requests.
 * @param tool resolves the agent-CLI binary path.
 * @param data the data dir.
 * @param origins resolves the `Origin` allow-list lazily.
 * @param port the review server's port.
 * @param writer code writer forwarded to Setup prompts.
 * @param workspace resolves the workspace root at request time.
 * @param serving returns task-id → repo-slug for the given workspace. Defaults to an
 *   empty map.
 * @param switchTo switches the active agent profile by name.
 */
class FindBugsController(
    private val findBugs: FindBugs,
    private val setup: SetupCheck,
    private val agents: AgentManager,
    private val tool: suspend () -> String,
    private val data: Path,
    private val origins: () -> List<String>,
    private val port: Int,
    private val writer: CodeWriter,
    private val workspace: () -> Path,
    private val serving: suspend (Path) -> Map<Long, String> = { emptyMap() },
    private val switchTo: suspend (String) -> String,
) {
    companion object {
        /**
         * Private, so only this controller builds paths from this prefix.
         */
        private const val API = "/api/find-bugs"

        /** Hostnames that map to the local machine. */
        val LOOPBACK = setOf("localhost", "127.0.0.1", "[::1]")

        /** Allowed shape for a device id: 1 to 128 letters, digits, '.', '_', ':' or '-'. */
        val DEVICE = Regex("[A-Za-z0-9._:-]{1,128}")

        /**
         * 1_048_576 is 1 MiB, that is 1024 × 1024 bytes, kept as a Long.
         */
        private const val LOG_BYTES = 1_048_576L

        /**
         * MIN_WAIT and MAX_WAIT bound a wait value from 10 to 600; keep MIN_WAIT no greater than
         * MAX_WAIT so the range stays non-empty.
         */
        private const val MIN_WAIT = 10L
        private const val MAX_WAIT = 600L
    }
}
