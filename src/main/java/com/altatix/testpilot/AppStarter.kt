package com.altatix.testpilot

/** Makes sure the app under test answers at an origin before a test runs. */
fun interface AppStarter {
    /** The name of the runner that was started, or null when the app already answered. */
    suspend fun ready(root: String, origin: String, runner: String?): String?
}
