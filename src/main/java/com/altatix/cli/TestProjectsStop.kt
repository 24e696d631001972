package com.altatix.cli

/** testProjects' stop: stops a project's web explorer, then its API explorer. */
internal class TestProjectsStop(private val app: App) : suspend (String) -> Unit {
    override suspend fun invoke(projectId: String) {
        // If this stop throws, the API explorer stop is never attempted.
        app.webExplores.stop(projectId)
        app.apiExplores.stop(projectId)
    }
}
