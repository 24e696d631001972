/*
 * Fetches the run configurations for a root path, returning app.runner.configurations' list
 * unchanged.
 */
package com.altatix.cli

import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

class AppObservabilityConfigurations(
    private val app: App,
) {
    suspend operator fun invoke(root: Path): List<RunConfigurationResponse> =
        app.runner.configurations(root)
}
