/*
 * Builds the environment map for launching a run configuration by passing the configuration and
 * base environment to observability.launchEnvironment and returning its map.
 */
package com.altatix.cli

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.observability.DefaultObservability

class AppRunnerLaunchEnvironment(
    private val observability: DefaultObservability,
) {
    operator fun invoke(
        configuration: RunConfigurationResponse,
        baseEnvironment: Map<String, String>,
    ): Map<String, String> = observability.launchEnvironment(configuration, baseEnvironment)
}
