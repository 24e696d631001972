package com.altatix.cli

import com.altatix.client.response.TestProjectResponse

/** chat's project lookup: resolves a project by its id. */
internal class ChatTestProjectLookup(private val app: App) : suspend (String) -> TestProjectResponse {
    /**
     * Reads app.testProjects on every call; nothing is cached in this lookup.
     */
    override suspend fun invoke(projectId: String): TestProjectResponse =
        app.testProjects.get(projectId)
}
