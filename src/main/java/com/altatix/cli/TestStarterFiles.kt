/*
 * Returns the files list of the workspace tree, fetched on each call.
 */
package com.altatix.cli

suspend fun App.testStarterFiles(): List<String> {
    return workspace.tree().files
}
