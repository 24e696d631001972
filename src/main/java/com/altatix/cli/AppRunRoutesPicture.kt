/*
 * Returns the Path that runner.picture gives for a source path and destination string.
 */
package com.altatix.cli

import com.altatix.testpilot.testagent.SpecChatRunner

import java.nio.file.Path

class AppRunRoutesPicture(
    private val runner: SpecChatRunner,
) {
    operator fun invoke(
        path: String,
        destination: String,
    ): Path = runner.picture(path, destination)
}
