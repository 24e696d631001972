/*
 * Exposes the app's variant lookup as a suspending function of a workspace root and a project
 * request.
 */
package com.altatix.cli

import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.response.VariantResponse
import java.nio.file.Path

/** Resolves the variant of an environment project. */
internal class EnvironmentVariant(private val app: App) : suspend (Path, EnvironmentProjectRequest) -> VariantResponse {
    /**
     * Root and project pass to app.variantOf as they arrive, without being joined here.
     */
    override suspend operator fun invoke(root: Path, project: EnvironmentProjectRequest): VariantResponse =
        app.variantOf(root, project)
}
