/*
 * Names a flow to run, either by the path of a saved file or by YAML text that is not saved yet.
 */
package com.altatix.mobilepilot

/** A Maestro flow (or a Playwright spec) to run: a saved file, or text not saved yet. */
sealed interface MaestroFlow {
    data class File(val path: String) : MaestroFlow

    data class Draft(val yaml: String) : MaestroFlow
}

