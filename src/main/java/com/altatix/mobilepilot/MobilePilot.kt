/*
 * Turns a flow path into an exec launch of the installed Maestro command and hands it to the
 * runner as an unsaved configuration. The flow is checked before the install, so a missing flow
 * answers 404 even when Maestro is absent.
 */
package com.altatix.mobilepilot

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunResponse
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import java.nio.file.Files
import java.nio.file.Path

/** Runs Maestro flows of the open folder through the runner, so their output shows in the Run panel. */
class MobilePilot(private val runner: () -> Runner, private val maestro: MaestroInstall) {
    suspend fun start(workspace: Path, flow: String, device: String?): RunResponse {
        val file = workspace.resolve(flow).normalize()
        // normalize() folds any .. segments first, so a flow such as ../x.yaml resolves outside
        // the folder, fails startsWith and answers 404 like a missing file.
        if (flow.isBlank() || !file.startsWith(workspace) || !Files.isRegularFile(file)) {
            throw RunnerException(404, "There is no flow at $flow.")
        }
        val command = maestro.distribution ?: throw RunnerException(409, "Install Maestro to run mobile flows.")
        // A null or blank device adds no flag. With device d1 and flow flows/login.yaml the args
        // are test --device d1 flows/login.yaml; without a device they are test flows/login.yaml.
        val args = listOf("test") + (device?.takeIf { it.isNotBlank() }?.let { listOf("--device", it) } ?: emptyList()) + workspace.relativize(file).toString()
        val definition = RunConfigurationRequest(name = "Mobile flow ${file.fileName}", launch = RunLaunch(mode = "exec", executable = command.toString(), args = args))
        return runner().startUnsaved(workspace, "mobilepilot:$flow", definition)
    }
}
