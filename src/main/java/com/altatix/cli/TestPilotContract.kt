package com.altatix.cli

import com.altatix.testpilot.scenario.ApiContract

/** testpilot's contract source: the project's API contract from its setup. */
internal class TestPilotContract(private val app: App) : suspend (String) -> ApiContract {
    /**
     * Delegates to app.testSetup on every call; nothing is cached here.
     */
    override suspend fun invoke(projectId: String): ApiContract = app.testSetup.contract(projectId)
}
