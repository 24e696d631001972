package com.altatix.cli

import java.nio.file.Path

/** testSetup's forget-sign-in: forgets the studio sign-in for the given root path and origin. */
internal class TestSetupForgetSignIn(private val app: App) : suspend (String, String) -> Unit {
    override suspend fun invoke(root: String, origin: String) {
        // Path.of throws InvalidPathException for a root the file system rejects.
        app.studio.forgetSignIn(Path.of(root), origin)
    }
}
