/*
 * Names what ran a test together with its default level, the three forms a requested test can
 * take, and the callbacks through which a run reports progress while it goes.
 */
package com.altatix.findbugs.engine

import com.altatix.findbugs.check.Level
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader

/** What ran a test, and the level a run of it checks at when the plan does not say. */
enum class Engine(val level: Level) {
    PROJECT(Level.UNIT),
    PLAYWRIGHT(Level.UI),
    MAESTRO(Level.UI),
}

/** The test a run is asked for: the project's own test files, a saved test, or test text not saved. */
sealed interface TestRef {
    /**
     * Several project files, one saved path, or test text with no file behind it.
     */
    data class Project(val files: List<String>) : TestRef

    data class Saved(val path: String) : TestRef

    data class Draft(val source: String) : TestRef

    companion object {
        fun spec(path: String): Boolean = SpecHeader.isSpec(path)

        /**
         * Only the ending counts, case-sensitively: any path ending in .yaml or .yml is a flow.
         */
        fun flow(path: String): Boolean = path.endsWith(".yaml") || path.endsWith(".yml")
    }
}

/** Where a run tells what it does while it goes; a watcher that is not watching lets it skip pictures. */
interface RunLive {
    suspend fun started(id: String, platform: String, device: String?)

    suspend fun output(text: String)

    suspend fun screen(picture: String, frame: Int)

    suspend fun steps(steps: List<FlowStep>)

    suspend fun picture(path: String)

    /**
     * When this is false, a run may skip making pictures.
     */
    fun watched(): Boolean
}
