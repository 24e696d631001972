package com.altatix.cli

import com.altatix.client.request.EnvironmentProjectRequest
import java.nio.file.Path

/** Refreshes the language host for an environment project directory. */
internal class EnvironmentRefresh(private val app: App) : suspend (Path, EnvironmentProjectRequest) -> Unit {
    override suspend operator fun invoke(root: Path, project: EnvironmentProjectRequest) {
        // An absolute dir replaces root. For example, root /w with dir a/../b normalizes to /w/b.
        val directory = root.resolve(project.dir).normalize()
        app.languages.refresh(directory)
    }
}
