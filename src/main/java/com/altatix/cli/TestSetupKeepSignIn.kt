package com.altatix.cli

import java.nio.file.Path

/** testSetup's keep-sign-in: keeps the studio sign-in for the given root path and origin. */
internal class TestSetupKeepSignIn(private val app: App) : suspend (String, String) -> Unit {
    override suspend fun invoke(root: String, origin: String) {
        // Path.of throws InvalidPathException for a root the file system rejects.
        app.studio.keepSignIn(Path.of(root), origin)
    }
}
